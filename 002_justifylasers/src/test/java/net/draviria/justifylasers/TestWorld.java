package net.draviria.justifylasers;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.authlib.GameProfile;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Starts the program once per test JVM through the stand-in launcher, as the host does, and gives
 * each test its own patch of the overworld.
 */
public final class TestWorld {
	private static final AtomicInteger AREAS = new AtomicInteger();

	private TestWorld() {
	}

	public static MinecraftServer server() {
		return Launcher.start(false);
	}

	public static ServerLevel level() {
		return server().overworld();
	}

	public static void tick(int ticks) {
		Launcher.tick(server(), ticks);
	}

	/** A fresh 32x32 area with a stone floor just below the returned corner, 256 blocks from any other. */
	public static BlockPos area() {
		BlockPos origin = new BlockPos(AREAS.incrementAndGet() * 256, 64, 0);
		for (int x = 0; x < 32; x++) {
			for (int z = 0; z < 32; z++) {
				level().setBlock(origin.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
			}
		}
		return origin;
	}

	/** A player joined through the player list, standing at the centre of the given cell. */
	public static ServerPlayer player(BlockPos at) {
		GameProfile profile = new GameProfile(UUID.randomUUID(), "tester" + AREAS.incrementAndGet());
		ServerPlayer player = new ServerPlayer(server(), level(), profile);
		player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
		server().getPlayerList().placeNewPlayer(new Connection(), player, new CommonListenerCookie(profile));
		return player;
	}

	/** The player uses the stack on the given face of the block at pos, through its game mode as a click would. */
	public static InteractionResult use(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face) {
		player.setItemInHand(InteractionHand.MAIN_HAND, stack);
		Vec3 hit = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
		return player.gameMode.useItemOn(player, level(), stack, InteractionHand.MAIN_HAND,
				new BlockHitResult(hit, face, pos, false));
	}

	/** The player's client sends the payload: the server handles its custom payload packet. */
	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		new ServerboundCustomPayloadPacket(payload).handle(player.connection);
	}

	public static <T> T registered(Registry<T> registry, String id) {
		server();
		T value = registry.getValue(Identifier.parse(id));
		if (value == null || !Identifier.parse(id).equals(registry.getKey(value))) throw new AssertionError("not registered: " + id);
		return value;
	}
}
