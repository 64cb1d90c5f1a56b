package net.draviria.justifylasers.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.draviria.justifylasers.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.laser.LaserColor;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Runs in the client JVM: a menu button the client clicks reaches the server's menu through the play connection. */
class ContainerButtonClientTest {
	@Test
	void aButtonClickedOnTheClientStepsTheLaserReceiversFilter() {
		MinecraftServer server = Launcher.start(true);
		Minecraft client = Minecraft.getInstance();
		ServerPlayer host = server.getPlayerList().getPlayers().get(0);
		BlockPos at = new BlockPos(600, 64, 600);
		GameType mode = host.gameMode.getGameModeForPlayer();
		server.overworld().setBlock(at, BuiltInRegistries.BLOCK.getValue(Identifier.parse("justify_portal_gun:laser_receiver")).defaultBlockState(), 3);
		host.snapTo(600.5, 64, 598.5, 0.0F, 0.0F);
		host.setGameMode(GameType.CREATIVE);
		try {
			host.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			host.gameMode.useItemOn(host, server.overworld(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
					new BlockHitResult(Vec3.atCenterOf(at).add(0, 0, -0.5), Direction.NORTH, at, false));
			LaserReceiverBlockEntity receiver = (LaserReceiverBlockEntity) server.overworld().getBlockEntity(at);
			client.gameMode.handleInventoryButtonClick(host.containerMenu.containerId, 0);
			assertNull(receiver.filter());
			Launcher.tick(server, 1);
			assertEquals(LaserColor.byIndex(0), receiver.filter());
		} finally {
			host.closeContainer();
			client.gui.setScreen(null);
			host.setGameMode(mode);
		}
	}
}
