/*
 * Has the host stand three cells north of a block, look at a point and right-click, then ticks
 * once so the server handles the click. The first test places a laser receiver, an excursion
 * funnel and a gel dispenser, then checks in creative mode that an empty hand opens each one's
 * screen. The second test clicks the top of the cell below with a floor button item in hand, and
 * checks that a button block appears and the hand empties.
 */
package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.block.FloorButtonBlock;
import net.draviria.justifylasers.client.screen.FunnelScreen;
import net.draviria.justifylasers.client.screen.GelDispenserScreen;
import net.draviria.justifylasers.client.screen.LaserReceiverScreen;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Right clicks of the client's mouse on the block the crosshair is on reach that block on the server. */
class RightClickBlockClientTest {
	/** The host stands three cells north of the block, the local player looks at its point, and right-clicks. */
	private static void clickAt(BlockPos block, Vec3 point) {
		ClientTestWorld.moveHost(block.offset(0, 0, -3));
		ClientTestWorld.lookAt(point);
		ClientTestWorld.rightClick();
		ClientTestWorld.tick(1);
	}

	private static void assertOpens(BlockPos block, Class<? extends Screen> screen) {
		clickAt(block, Vec3.atCenterOf(block));
		try {
			assertInstanceOf(screen, ClientTestWorld.client().gui.screen());
		} finally {
			// Closing the container and ticking before the next click keeps the next screen check
			// from seeing the screen of the previous block.
			ClientTestWorld.client().player.closeContainer();
			ClientTestWorld.tick(1);
		}
	}

	@Test
	void anEmptyHandOpensTheLaserReceiverFunnelAndGelDispenserScreens() {
		BlockPos o = ClientTestWorld.area().offset(0, 0, 8);
		BlockPos receiver = o.offset(4, 0, 0), funnel = o.offset(12, 0, 0), dispenser = o.offset(20, 0, 0);
		ClientTestWorld.level().setBlock(receiver, ModPortals.PORTAL_LASER_RECEIVERS[0].defaultBlockState(), 3);
		ClientTestWorld.stand(funnel.offset(0, 0, -3), 0.0F);
		ClientTestWorld.use(ClientTestWorld.item("excursion_funnel"), funnel.below(), Direction.UP);
		ClientTestWorld.use(ClientTestWorld.item("repulsion_gel_dispenser_medium"), dispenser.below(), Direction.UP);
		// Creative mode is set only after all three blocks are placed, and the finally block puts
		// the host back into survival.
		ClientTestWorld.host().setGameMode(GameType.CREATIVE);
		try {
			assertOpens(receiver, LaserReceiverScreen.class);
			assertOpens(funnel, FunnelScreen.class);
			assertOpens(dispenser, GelDispenserScreen.class);
		} finally {
			ClientTestWorld.host().setGameMode(GameType.SURVIVAL);
			ClientTestWorld.tick(1);
		}
	}

	@Test
	void aFloorButtonItemIsPlacedOnTheFloorUnderTheCrosshair() {
		BlockPos button = ClientTestWorld.area().offset(8, 0, 8);
		ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, ClientTestWorld.item("floor_button"));
		try {
			// The point aimed at is the centre of the lower block's top face. For a button cell at
			// y 64, the block below is at 63: its centre is 63.5, and adding 0.5 gives 64.0.
			clickAt(button, Vec3.atCenterOf(button.below()).add(0, 0.5, 0));
			assertTrue(ClientTestWorld.level().getBlockState(button).getBlock() instanceof FloorButtonBlock);
			assertTrue(ClientTestWorld.host().getMainHandItem().isEmpty());
		} finally {
			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			ClientTestWorld.tick(1);
		}
	}
}
