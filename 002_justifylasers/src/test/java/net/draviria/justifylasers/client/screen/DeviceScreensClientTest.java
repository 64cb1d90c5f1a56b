package net.draviria.justifylasers.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.block.entity.LaserEmitterBlockEntity;
import net.draviria.justifylasers.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.laser.LaserColor;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.tube.TubeAssembly;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The vacuum tube's and laser devices' screens: a creative host's use opens the block's menu on
 * the server and the screen bound to that menu on the client, and a click on a control reaches
 * the block through the path its menu takes.
 */
class DeviceScreensClientTest {
	private static final MinecraftServer SERVER = Launcher.start(true);
	private static final ServerPlayer HOST = SERVER.getPlayerList().getPlayers().get(0);

	@Test
	void vacuumTubeSpeedButtonSendsItsSetting() {
		BlockPos at = new BlockPos(3400, 71, 3400);
		SERVER.overworld().setBlock(at.below(), Blocks.STONE.defaultBlockState(), 3);
		HOST.setGameMode(GameType.CREATIVE);
		ItemStack tube = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:vactube_128_straight")));
		use(at.offset(0, 0, -4), tube, at.below(), Direction.UP);
		VacuumTubeBlockEntity controller = TubeAssembly.controller(SERVER.overworld(), at);
		Screen screen = open(at, VacuumTubeScreen.class);
		// The speed's "-" button: the tube clamps what it is sent to 1..16, below its 8.
		click(screen, 2);
		Launcher.tick(SERVER, 1);
		assertTrue(controller.value(3) < 8);
	}

	@Test
	void laserEmitterButtonSwitchesTheBeam() {
		BlockPos at = new BlockPos(3440, 71, 3400);
		SERVER.overworld().setBlock(at, ModPortals.PORTAL_LASER_EMITTERS[0].defaultBlockState(), 3);
		HOST.setGameMode(GameType.CREATIVE);
		Screen screen = open(at, LaserEmitterScreen.class);
		click(screen, 0);
		Launcher.tick(SERVER, 1);
		assertFalse(((LaserEmitterBlockEntity) SERVER.overworld().getBlockEntity(at)).enabled());
	}

	@Test
	void laserReceiverFilterIsSteppedThroughTheMenusButtonClick() {
		BlockPos at = new BlockPos(3480, 71, 3400);
		SERVER.overworld().setBlock(at, ModPortals.PORTAL_LASER_RECEIVERS[0].defaultBlockState(), 3);
		HOST.setGameMode(GameType.CREATIVE);
		Screen screen = open(at, LaserReceiverScreen.class);
		click(screen, 0);
		Launcher.tick(SERVER, 1);
		assertEquals(LaserColor.RED, ((LaserReceiverBlockEntity) SERVER.overworld().getBlockEntity(at)).filter());
	}

	@AfterEach
	void closeAndLeaveCreative() {
		HOST.closeContainer();
		Launcher.tick(SERVER, 1);
		HOST.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		HOST.setGameMode(GameType.SURVIVAL);
	}

	/** The host, standing at the cell, uses the stack on the face of the block at pos. */
	private static void use(BlockPos stand, ItemStack stack, BlockPos pos, Direction face) {
		HOST.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0.0F, 0.0F);
		HOST.setItemInHand(InteractionHand.MAIN_HAND, stack);
		HOST.gameMode.useItemOn(HOST, SERVER.overworld(), stack, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5)), face, pos, false));
	}

	/** The host's use with an empty hand opens the block's menu on the server, and its screen on the client. */
	private static Screen open(BlockPos block, Class<? extends Screen> expected) {
		use(block.offset(0, 0, -3), ItemStack.EMPTY, block, Direction.NORTH);
		Launcher.tick(SERVER, 1);
		return assertInstanceOf(expected, Minecraft.getInstance().gui.screen());
	}

	/** A left click in the middle of the screen's control of that index. */
	private static void click(Screen screen, int control) {
		AbstractWidget widget = (AbstractWidget) screen.children().get(control);
		screen.mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0,
				new MouseButtonInfo(0, 0)), false);
	}
}
