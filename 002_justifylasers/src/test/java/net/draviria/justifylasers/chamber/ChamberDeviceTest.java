/*
 * Places chamber devices by having a player use their items, and returns the block entity in the
 * cell next to the clicked face. press activates a standing button by using an empty hand on the
 * cell above it. The tests check three behaviours: a button gives a timed full-strength signal, a
 * powered door opens its cells in stages and stays open while someone is in its passage, and a
 * powered portal emitter holds a portal on its channel until the power ends.
 */
package net.draviria.justifylasers.chamber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.ChamberDeviceBlock;
import net.draviria.justifylasers.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalPair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ChamberDeviceTest {
	private static ChamberDeviceBlockEntity place(ServerPlayer player, String id, BlockPos on, Direction face) {
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:" + id)), on, face);
		// Placing on face of on puts the device in on.relative(face), which is where its block
		// entity is read.
		return (ChamberDeviceBlockEntity) TestWorld.level().getBlockEntity(on.relative(face));
	}

	private static void press(ServerPlayer player, ChamberDeviceBlockEntity button) {
		// The click goes to the cell above the button's own position.
		TestWorld.use(player, ItemStack.EMPTY, button.getBlockPos().above(), Direction.NORTH);
	}

	private static int open(ChamberDeviceBlockEntity door, int part) {
		return TestWorld.level().getBlockState(ChamberDeviceBlock.cell(door.getBlockPos(), door.getBlockState(), part))
				.getValue(ChamberDeviceBlock.OPEN);
	}

	@Test
	void standingButtonGivesATimedSignalWhenUsed() {
		BlockPos o = TestWorld.area().offset(4, 0, 4);
		ServerPlayer player = TestWorld.player(o.offset(0, 0, 3));
		ChamberDeviceBlockEntity button = place(player, "standing_button", o.below(), Direction.UP);
		assertEquals(0, TestWorld.level().getBestNeighborSignal(o.relative(Direction.EAST)));
		press(player, button);
		// One tick after the press, the east neighbour receives strength 15.
		TestWorld.tick(1);
		assertEquals(15, TestWorld.level().getBestNeighborSignal(o.relative(Direction.EAST)));
		TestWorld.tick(100);
		// The check comes 101 ticks after the press, after the signal's 100 ticks have run out.
		assertEquals(0, TestWorld.level().getBestNeighborSignal(o.relative(Direction.EAST)));
	}

	@Test
	void poweredDoorOpensInStagesAndHoldsOpenForAnEntityInItsPassage() {
		BlockPos o = TestWorld.area().offset(8, 0, 8);
		ServerPlayer player = TestWorld.player(o.offset(0, 0, 6));
		ChamberDeviceBlockEntity door = place(player, "portal_door", o.below(), Direction.UP);
		Direction right = ChamberDeviceBlock.right(door.getBlockState());
		// The button goes one step to the door's left, the opposite of right, where it can power
		// the door.
		ChamberDeviceBlockEntity button = place(player, "standing_button", o.relative(right.getOpposite()).below(), Direction.UP);
		TestWorld.tick(2);
		assertEquals(0, open(door, 8));

		press(player, button);
		TestWorld.tick(5);
		int stage = open(door, 8);
		// Five ticks after the press, the door is partly open: OPEN lies strictly between 0 and
		// 16.
		assertTrue(stage > 0 && stage < 16, "stage " + stage);
		TestWorld.tick(15);
		// Twenty ticks after the press, the door is fully open at 16.
		assertEquals(16, open(door, 0));

		// The button's signal ends after its 100 ticks; a player in the passage keeps the door open.
		player.snapTo(ChamberDeviceBlock.passage(door.getBlockPos(), door.getBlockState()).getCenter().x, o.getY(),
				ChamberDeviceBlock.passage(door.getBlockPos(), door.getBlockState()).getCenter().z, 0.0F, 0.0F);
		// That makes 110 ticks since the press, so the button's output has ended, and only the
		// player in the passage keeps the door open.
		TestWorld.tick(90);
		assertEquals(0, button.output());
		assertEquals(16, open(door, 4));
		player.snapTo(o.getX() + 0.5, o.getY(), o.getZ() + 6.5, 0.0F, 0.0F);
		TestWorld.tick(20);
		// With the passage empty, the door closes fully within 20 ticks.
		assertEquals(0, open(door, 4));
	}

	@Test
	void portalEmitterOpensAPortalOnItsChannelWhilePowered() {
		BlockPos o = TestWorld.area().offset(8, 0, 8);
		// Builds a stone wall at x offset 0, running z 0 to 5 and y 0 to 3, for the emitter to
		// hang on.
		for (int z = 0; z < 6; z++) for (int y = 0; y < 4; y++) TestWorld.level().setBlock(o.offset(0, y, z), Blocks.STONE.defaultBlockState(), 3);
		ServerPlayer player = TestWorld.player(o.offset(6, 0, 0));
		// Used on the east face of the wall, the emitter ends up at o.offset(1, 0, 3).
		ChamberDeviceBlockEntity emitter = place(player, "portal_emitter", o.offset(0, 0, 3), Direction.EAST);
		emitter.setting(9, 4242);
		TestWorld.tick(2);
		// With no power yet, there is no pair on the emitter's channel.
		assertNull(PortalNetwork.pair(TestWorld.level(), emitter.channel()));

		// A standing button beside the emitter powers it.
		ChamberDeviceBlockEntity button = place(player, "standing_button", o.offset(1, -1, 4), Direction.UP);
		// The button sits at o.offset(1, 0, 4), right next to the emitter.
		press(player, button);
		TestWorld.tick(2);
		PortalPair pair = PortalNetwork.pair(TestWorld.level(), emitter.channel());
		assertNotNull(pair);
		// The emitter's own frame becomes the pair's blue portal.
		assertEquals(emitter.frame(), pair.blue());
		TestWorld.tick(100);
		// When the button's 100-tick signal ends, the pair is removed from the channel.
		assertNull(PortalNetwork.pair(TestWorld.level(), emitter.channel()));
	}
}
