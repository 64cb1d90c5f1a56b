/*
 * Opens a laser receiver's menu on the server as a creative player, then hands
 * container-button-click packets straight to that player's connection handler. A click carrying
 * the open menu's id moves the receiver's filter from none to colour index 0, and the menu's
 * FILTER value shows 0. A second click with containerId + 1 names a menu the player does not have
 * open, and the filter must stay where the first click left it.
 */
package net.draviria.justifylasers.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.laser.LaserColor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** A menu button clicked on the client, as its container-button packet arrives on the server. */
class ContainerButtonTest {
	@Test
	void theLaserReceiversFilterButtonStepsItsFilterOnlyForItsOwnMenu() {
		BlockPos at = TestWorld.area().offset(8, 0, 8);
		TestWorld.level().setBlock(at, TestWorld.registered(BuiltInRegistries.BLOCK, "justify_portal_gun:laser_receiver").defaultBlockState(), 3);
		ServerPlayer player = TestWorld.player(at.offset(0, 0, -2));
		// Creative, because a survival player's use of these blocks opens no menu.
		player.setGameMode(GameType.CREATIVE);
		TestWorld.use(player, ItemStack.EMPTY, at, Direction.NORTH);
		LaserReceiverScreenHandler menu = assertInstanceOf(LaserReceiverScreenHandler.class, player.containerMenu);
		LaserReceiverBlockEntity receiver = (LaserReceiverBlockEntity) TestWorld.level().getBlockEntity(at);
		try {
			assertNull(receiver.filter());
			player.connection.handleContainerButtonClick(new ServerboundContainerButtonClickPacket(menu.containerId, 0));
			assertEquals(LaserColor.byIndex(0), receiver.filter());
			assertEquals(0, menu.value(LaserReceiverScreenHandler.FILTER));
			// containerId + 1 is not the player's open menu, so this click must be ignored.
			player.connection.handleContainerButtonClick(new ServerboundContainerButtonClickPacket(menu.containerId + 1, 0));
			assertEquals(LaserColor.byIndex(0), receiver.filter());
		} finally {
			// Closes the menu even when an assertion fails, so later tests in the shared world
			// start from the inventory menu.
			player.closeContainer();
		}
	}
}
