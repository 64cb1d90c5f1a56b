/*
 * Places a floor button with its item and then drops a companion cube onto it from above. The cube
 * must rest on the button's pressed surface and power it, and picking the cube up must release the
 * button and cut the signal. The button's block entity provides the centre, size and pressed state
 * the assertions compare against.
 */
package net.draviria.justifylasers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.PhysicsPlatform;
import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.FloorButtonBlock;
import net.draviria.justifylasers.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class FloorButtonItemTest {
	@Test
	void aCubeDroppedOnAPlacedFloorButtonRestsThereAndPressesItUntilPickedUp() {
		PhysicsPlatform.assume();
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		// The button occupies root, the cell above the clicked floor, and the signal is read
		// there.
		BlockPos root = floor.above();
		var player = TestWorld.player(root.offset(0, 0, -3));
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:floor_button")), floor, Direction.UP);
		var button = (FloorButtonBlockEntity) TestWorld.level().getBlockEntity(root);
		TestWorld.tick(2);
		// With nothing on it, the button gives no signal.
		assertEquals(0, TestWorld.level().getSignal(root, Direction.UP));

		CompanionCubeEntity cube = new CompanionCubeEntity(ModPortals.COMPANION_CUBE, TestWorld.level());
		// The cube starts three blocks above the button's centre and falls onto it.
		cube.setPos(button.center().add(0, 3, 0));
		TestWorld.level().addFreshEntity(cube);
		try {
			TestWorld.tick(30);
			assertTrue(cube.onGround());
			// The expected resting height is the button's centre plus its pressed surface height
			// at offset 0 for this button's size.
			assertEquals(button.center().y + FloorButtonBlock.surface(0, true, button.size()), cube.getY(), 0.01);
			assertTrue(button.pressed());
			assertTrue(TestWorld.level().getSignal(root, Direction.UP) > 0);

			// Interacting with the cube makes the player its holder, which lifts it off the
			// button.
			cube.interact(player, InteractionHand.MAIN_HAND);
			assertSame(player, cube.holder());
			// Twenty ticks are given for the button to rise and its signal to drop to zero.
			TestWorld.tick(20);
			assertFalse(button.pressed());
			assertEquals(0, TestWorld.level().getSignal(root, Direction.UP));
		} finally {
			// The cube is discarded even if an assertion fails.
			cube.discard();
		}
	}
}
