package net.draviria.justifylasers.mover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.RailEmitterBlock;
import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.network.SettingsPayload;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class MoverTest {
	private static ItemStack item(String id) {
		return new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:" + id));
	}

	@Test
	void liftPlatformTravelsAlongItsRailOnRedstoneCarryingAPlayer() {
		BlockPos a = TestWorld.area().offset(4, 0, 8);
		TestWorld.level().setBlock(a, ModPortals.RAIL_EMITTER.defaultBlockState().setValue(RailEmitterBlock.FACING, Direction.EAST), 3);
		TestWorld.level().setBlock(a.offset(6, 0, 0), ModPortals.RAIL_EMITTER.defaultBlockState().setValue(RailEmitterBlock.FACING, Direction.WEST), 3);
		ServerPlayer builder = TestWorld.player(a.offset(0, 0, 10));
		TestWorld.use(builder, item("lift_platform"), a.offset(2, -1, -1), Direction.UP);
		MoverBlockEntity lift = (MoverBlockEntity) TestWorld.level().getBlockEntity(a.offset(2, 0, -1));
		TestWorld.tick(21);
		assertEquals(1, lift.railStatus());
		// The lift takes the rail whose start is nearest; either emitter's start lies beside it.
		double low = lift.center().x;

		ServerPlayer rider = TestWorld.player(a);
		rider.snapTo(low, lift.center().y + 0.5, lift.center().z, 0.0F, 0.0F);
		TestWorld.tick(10);
		double standing = rider.getY();
		assertTrue(standing > a.getY() + 0.3, "stands on the deck at " + standing);

		// A standing button beside the lift powers it towards its high end, 2 blocks along its rail.
		TestWorld.use(builder, item("standing_button"), a.offset(2, -1, -2), Direction.UP);
		TestWorld.use(builder, ItemStack.EMPTY, a.offset(2, 1, -2), Direction.NORTH);
		TestWorld.tick(45);
		assertEquals(1, lift.value(12));
		assertEquals(2, Math.abs(lift.center().x - low), 1e-6);
		assertEquals(lift.center().x, rider.getX(), 0.05);
		assertEquals(standing, rider.getY(), 0.05);

		// When the signal ends the lift returns to its low end.
		TestWorld.tick(100);
		assertEquals(low, lift.center().x, 1e-6);
	}

	/** A creative builder's elevator, placed on the floor with its settings menu open. */
	private static MoverBlockEntity elevator(ServerPlayer builder, BlockPos at) {
		builder.setGameMode(GameType.CREATIVE);
		TestWorld.use(builder, item("test_chamber_elevator"), at.below(), Direction.UP);
		TestWorld.use(builder, ItemStack.EMPTY, at, Direction.NORTH);
		return (MoverBlockEntity) TestWorld.level().getBlockEntity(at);
	}

	private static void edit(ServerPlayer builder, int key, String value) {
		TestWorld.send(builder, new SettingsPayload(new LaserSettingsPacket(builder.containerMenu.containerId, key, value)));
	}

	@Test
	void cyclingElevatorLeavesItsHighEndAfterThePause() {
		BlockPos o = TestWorld.area().offset(8, 0, 8);
		ServerPlayer builder = TestWorld.player(o.offset(0, 0, -6));
		MoverBlockEntity elevator = elevator(builder, o);
		// Control 3 cycles on its own: doors close, it rises, pauses with open doors, and the doors
		// close again before it goes back down.
		edit(builder, 2, "3");
		TestWorld.tick(230);
		assertEquals(1000, elevator.value(11));
		TestWorld.tick(100);
		assertEquals(0, elevator.value(12));
		assertTrue(elevator.value(11) < 1000, "left its high end: " + elevator.value(11));
	}

	@Test
	void raisedElevatorClosesItsDoorsBeforeGoingDownForAHeightChange() {
		BlockPos o = TestWorld.area().offset(8, 0, 8);
		ServerPlayer builder = TestWorld.player(o.offset(0, 0, -6));
		MoverBlockEntity elevator = elevator(builder, o);
		// Control 4 always goes high; at the top the doors open.
		edit(builder, 2, "4");
		TestWorld.tick(250);
		assertEquals(1000, elevator.value(11));
		edit(builder, 3, "700");
		TestWorld.tick(20);
		assertEquals(1000, elevator.value(11));
		TestWorld.tick(400);
		assertEquals(700, elevator.value(3));
	}
}
