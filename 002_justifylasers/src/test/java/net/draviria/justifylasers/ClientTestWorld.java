package net.draviria.justifylasers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * For the *ClientTest classes (the client JVM): the program started as a client, its integrated server and the
 * server side of the local player (the host), the local player's keys, and for each test its own patch of the
 * overworld.
 */
public final class ClientTestWorld {
	private static final AtomicInteger AREAS = new AtomicInteger();

	private ClientTestWorld() {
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

	/** The client's level. */
	public static ClientLevel clientLevel() {
		server();
		return Minecraft.getInstance().level;
	}

	/** The local player's player on the server. */
	public static ServerPlayer host() {
		return server().getPlayerList().getPlayers().getFirst();
	}

	public static void tick(int ticks) {
		Launcher.tick(server(), ticks);
	}

	/** A fresh 32x32 area with a stone floor just below the returned corner, 1024 blocks from any other. */
	public static BlockPos area() {
		BlockPos origin = new BlockPos(AREAS.incrementAndGet() * 1024, 64, 1024);
		for (int x = 0; x < 32; x++) {
			for (int z = 0; z < 32; z++) {
				level().setBlock(origin.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
			}
		}
		return origin;
	}

	/** The host uses the stack on the given face of the block at pos, through its game mode as a click would, and lets go of it. */
	public static void use(ItemStack stack, BlockPos pos, Direction face) {
		host().setItemInHand(InteractionHand.MAIN_HAND, stack);
		host().gameMode.useItemOn(host(), level(), stack, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5)), face, pos, false));
		host().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
	}

	/** One of the addon's items. */
	public static ItemStack item(String id) {
		return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:" + id)));
	}

	/** The server moves the host to the centre of the cell, facing south; after one tick its client stands there too. */
	public static void moveHost(BlockPos at) {
		stand(at, 0.0F);
		tick(1);
	}

	/** The server puts the host at the centre of the cell, facing the yaw; the client follows at its next tick. */
	public static void stand(BlockPos at, float yaw) {
		host().teleportTo(level(), at.getX() + 0.5, at.getY(), at.getZ() + 0.5, Set.of(), yaw, 0.0F, false);
	}

	/** A keyboard key (a GLFW key code) goes down, as the window would report it. */
	public static void press(int key) {
		client().keyboardHandler.keyPress(client().getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(key, 0, 0));
	}

	public static void release(int key) {
		client().keyboardHandler.keyPress(client().getWindow().handle(), GLFW.GLFW_RELEASE, new KeyEvent(key, 0, 0));
	}

	/** Lines of the launcher's standard input (press, release, move, scroll), handed to the client at once. */
	public static void input(String... lines) {
		client();
		for (String line : lines) Launcher.input(line);
	}

	/** A mouse button (a GLFW button) goes down, as the window would report it. */
	public static void pressMouse(int button) {
		client().mouseHandler.onButton(client().getWindow().handle(), new MouseButtonInfo(button, 0), GLFW.GLFW_PRESS);
	}

	public static void releaseMouse(int button) {
		client().mouseHandler.onButton(client().getWindow().handle(), new MouseButtonInfo(button, 0), GLFW.GLFW_RELEASE);
	}

	/** A right click: the button goes down for one tick, then up. */
	public static void rightClick() {
		pressMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
		try {
			tick(1);
		} finally {
			releaseMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
		}
	}

	/** The local player turns its eyes to the point; its client tells the server at its next tick. */
	public static void lookAt(Vec3 point) {
		LocalPlayer player = client().player;
		Vec3 to = point.subtract(player.getEyePosition());
		player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
		player.setXRot((float) Math.toDegrees(-Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))));
	}

	/** What the program logs (slf4j-simple writes to standard error) while the action runs. */
	public static String log(Runnable action) {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return log.toString(StandardCharsets.UTF_8);
	}
}
