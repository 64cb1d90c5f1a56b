package net.draviria.justifylasers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.FloorButtonBlock;
import net.draviria.justifylasers.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.Test;

class FloorButtonItemTest {
	/**
	 * Runs the button's own ticker once: without the PhysX natives a world tick holding a physical
	 * cube stops in RigidBodyWorld, so the world is not ticked while the cube stands.
	 */
	@SuppressWarnings("unchecked")
	private static void tickButton(FloorButtonBlockEntity button) {
		var state = button.getBlockState();
		var ticker = ((EntityBlock) state.getBlock()).getTicker(TestWorld.level(), state,
				(BlockEntityType<FloorButtonBlockEntity>) button.getType());
		ticker.tick(TestWorld.level(), button.getBlockPos(), state, button);
	}

	@Test
	void placedFloorButtonIsPressedByACubeStandingOnIt() {
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		BlockPos root = floor.above();
		var player = TestWorld.player(root.offset(0, 0, -6));
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:floor_button")), floor, Direction.UP);
		var button = (FloorButtonBlockEntity) TestWorld.level().getBlockEntity(root);
		TestWorld.tick(2);
		assertEquals(0, TestWorld.level().getSignal(root, Direction.UP));
		// The button looks for what stands on it on even game ticks only.
		if ((TestWorld.level().getGameTime() & 1L) != 0L) TestWorld.tick(1);

		CompanionCubeEntity cube = new CompanionCubeEntity(ModPortals.COMPANION_CUBE, TestWorld.level());
		cube.setPos(button.center().add(0, FloorButtonBlock.surface(0, false, 3), 0));
		TestWorld.level().addFreshEntity(cube);
		try {
			tickButton(button);
			assertTrue(button.pressed());
			assertTrue(TestWorld.level().getSignal(root, Direction.UP) > 0);
		} finally {
			cube.discard();
		}
	}
}
