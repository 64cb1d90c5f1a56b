package net.draviria.justifylasers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * For the *ClientTest classes (client JVM): the program started as a client, its integrated server and the
 * local player, acted on through the player's keys.
 */
public final class ClientPlay {
	private static final AtomicInteger AREAS = new AtomicInteger();

	private ClientPlay() {
	}

	public static MinecraftServer server() {
		return Launcher.start(true);
	}

	public static ServerLevel level() {
		return server().overworld();
	}

	public static Minecraft client() {
		server();
		return Minecraft.getInstance();
	}

	/** The local player's player on the server. */
	public static ServerPlayer host() {
		return server().getPlayerList().getPlayers().get(0);
	}

	/** Server ticks, each followed by a client tick and a frame. */
	public static void tick(int ticks) {
		Launcher.tick(server(), ticks);
	}

	/**
	 * Until the effect definitions ship (issue 20): server and client ticks as {@link #tick} runs them, but with no
	 * frame, for scenes in view whose renderers need an effect.
	 */
	public static void tickUnseen(int ticks) {
		for (int i = 0; i < ticks; i++) {
			server().tickServer(() -> true);
			client().tick();
		}
	}

	/** A keyboard key (a GLFW key code) goes down, as the window would report it. */
	public static void press(int key) {
		client().keyboardHandler.keyPress(client().getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(key, 0, 0));
	}

	public static void release(int key) {
		client().keyboardHandler.keyPress(client().getWindow().handle(), GLFW.GLFW_RELEASE, new KeyEvent(key, 0, 0));
	}

	/** A fresh 32x32 area of the server's overworld with a stone floor just below the returned corner, far from any other. */
	public static BlockPos area() {
		BlockPos origin = new BlockPos(-4096 - AREAS.incrementAndGet() * 256, 64, 4096);
		for (int x = 0; x < 32; x++) {
			for (int z = 0; z < 32; z++) {
				level().setBlock(origin.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
			}
		}
		return origin;
	}

	/** The local player's server player uses the stack on the given face of the block at pos, as its click would. */
	public static InteractionResult use(ItemStack stack, BlockPos pos, Direction face) {
		host().setItemInHand(InteractionHand.MAIN_HAND, stack);
		Vec3 hit = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
		InteractionResult result = host().gameMode.useItemOn(host(), level(), stack, InteractionHand.MAIN_HAND,
				new BlockHitResult(hit, face, pos, false));
		host().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		return result;
	}

	/** The server puts the local player at the centre of the cell, facing the yaw; the client follows at its next tick. */
	public static void stand(BlockPos at, float yaw) {
		host().connection.teleport(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0.0F);
	}

	/**
	 * Until the server sends chunks (issue 18): the client gets the area's chunks and a copy of the server's blocks
	 * and block entities from the area's floor up to the given height, as the chunk packets would bring them.
	 */
	public static void mirror(BlockPos origin, int height) {
		ClientChunkCache chunks = client().level.getChunkSource();
		chunks.updateViewCenter((origin.getX() >> 4) + 1, (origin.getZ() >> 4) + 1);
		for (int cx = origin.getX() >> 4; cx <= (origin.getX() + 31) >> 4; cx++) {
			for (int cz = origin.getZ() >> 4; cz <= (origin.getZ() + 31) >> 4; cz++) {
				if (chunks.getChunk(cx, cz, ChunkStatus.FULL, false) == null) {
					chunks.replaceWithPacketData(cx, cz, new FriendlyByteBuf(), Map.of(), blockEntities -> { });
				}
			}
		}
		for (BlockPos pos : BlockPos.betweenClosed(origin.offset(0, -1, 0), origin.offset(31, height, 31))) {
			client().level.setBlock(pos, level().getBlockState(pos), 3);
			BlockEntity server = level().getBlockEntity(pos);
			BlockEntity client = client().level.getBlockEntity(pos);
			if (server != null && client != null) {
				client.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, client().level.registryAccess(),
						server.saveWithoutMetadata(level().registryAccess())));
			}
		}
	}
}
