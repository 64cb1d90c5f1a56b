/*
 * Places a 3x3 floor button and drives it with players standing on it and with ticks. Helpers
 * place the button through a builder player, stand a second player on its centre, check the
 * PRESSED state of all nine cells, and read the redstone signal in the block above a chosen cell.
 * The tests show three behaviours: the button stays pressed for a while after the player leaves,
 * cube mode ignores players, and an inverted button gives power while released.
 */
package net.draviria.justifylasers.button;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.FloorButtonBlock;
import net.draviria.justifylasers.block.entity.FloorButtonBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FloorButtonTest {
	/** A 3x3 button placed by a player on the floor at o, and a second player standing on its centre. */
	private static FloorButtonBlockEntity button(BlockPos o) {
		// The builder stands 20 blocks off, so it cannot press the button it places.
		ServerPlayer builder = TestWorld.player(o.offset(20, 0, 20));
		// The item is used on the top face of the block below o, so the button's block entity ends
		// up at o.
		TestWorld.use(builder, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:floor_button")),
				o.below(), Direction.UP);
		return (FloorButtonBlockEntity) TestWorld.level().getBlockEntity(o);
	}

	private static ServerPlayer standOn(FloorButtonBlockEntity button) {
		Vec3 top = button.center();
		ServerPlayer player = TestWorld.player(button.getBlockPos());
		// The player is put 0.6 above the button's centre and must come down onto it.
		player.snapTo(top.x, top.y + 0.6, top.z, 0.0F, 0.0F);
		return player;
	}

	private static boolean allPressed(FloorButtonBlockEntity button, boolean pressed) {
		// The button's cells are numbered 0 to 8, and FloorButtonBlock.cell maps each number to
		// its block position.
		for (int i = 0; i < 9; i++) {
			if (TestWorld.level().getBlockState(FloorButtonBlock.cell(button.getBlockPos(), button.getBlockState(), i))
					.getValue(FloorButtonBlock.PRESSED) != pressed) return false;
		}
		return true;
	}

	private static int signalAbove(FloorButtonBlockEntity button, int part) {
		// The signal is read in the block above the cell, where a component resting on the button
		// would take power.
		return TestWorld.level().getBestNeighborSignal(FloorButtonBlock.cell(button.getBlockPos(), button.getBlockState(), part).above());
	}

	@Test
	void playerStandingOnItPressesItUntilTheReleaseDelayRunsOut() {
		BlockPos o = TestWorld.area().offset(4, 0, 4);
		FloorButtonBlockEntity button = button(o);
		assertTrue(allPressed(button, false));
		// The third value, 9, is the signal strength later read above cell 8.
		button.configure(new FloorButtonSettings(true, 0, 9, 6, false, true));
		ServerPlayer player = standOn(button);
		TestWorld.tick(4);
		assertTrue(allPressed(button, true));
		// The player is standing on the button, so the block above a cell receives strength 9.
		assertEquals(9, signalAbove(button, 8));

		// The player is moved 12.5 blocks away, off the button.
		player.snapTo(o.getX() + 12.5, o.getY(), o.getZ() + 12.5, 0.0F, 0.0F);
		TestWorld.tick(4);
		// Four ticks after leaving, the button is still held down.
		assertTrue(button.pressed());
		TestWorld.tick(4);
		// By eight ticks after leaving it has released, so the release delay ends between those
		// two checks.
		assertTrue(allPressed(button, false));
		assertEquals(0, signalAbove(button, 8));
	}

	@Test
	void cubeModeIgnoresPlayersAndAnInvertedButtonPowersWhileReleased() {
		FloorButtonBlockEntity button = button(TestWorld.area().offset(4, 0, 4));
		// This setup differs from the first: a mode value of 1, strength 15, and the fifth value
		// set to true.
		button.configure(new FloorButtonSettings(true, 1, 15, 4, true, true));
		standOn(button);
		TestWorld.tick(4);
		// A player stands on it, yet in cube mode the button stays unpressed.
		assertFalse(button.pressed());
		// Released and inverted, the button gives full strength 15 above its cells.
		assertEquals(15, signalAbove(button, 0));
	}
}
