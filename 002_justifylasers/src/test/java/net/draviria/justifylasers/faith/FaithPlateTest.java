/*
 * Checks that a faith plate launches an entity standing on it along its computed trajectory, then
 * cools down before the next launch. An egg item is launched by setting its motion to the
 * trajectory's first step, while a player is launched by a FaithLaunch payload sent to his
 * connection. launches() reads those payloads from the packets recorded on that connection.
 */
package net.draviria.justifylasers.faith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.network.FaithLaunchPacket;
import net.draviria.justifylasers.network.FaithLaunchPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FaithPlateTest {
	/**
	 * Keeps only custom payload packets carrying a FaithLaunchPayload, unwrapped to their packets,
	 * in the order they were sent.
	 */
	private static List<FaithLaunchPacket> launches(ServerPlayer player) {
		return player.connection.sentPackets.stream().filter(p -> p instanceof ClientboundCustomPayloadPacket c && c.payload() instanceof FaithLaunchPayload)
				.map(p -> ((FaithLaunchPayload) ((ClientboundCustomPayloadPacket) p).payload()).packet()).toList();
	}

	@Test
	void launchesAnEntityStandingOnItTowardItsTargetThenCoolsDown() {
		BlockPos floor = TestWorld.area().offset(4, -1, 4);
		// The builder stands three blocks north of the plate's block while placing it.
		ServerPlayer builder = TestWorld.player(floor.offset(0, 1, -3));
		TestWorld.use(builder, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:faith_plate")), floor, Direction.UP);
		// The plate was placed on the floor's top face, so its block entity sits one block above
		// the floor.
		FaithPlateBlockEntity plate = (FaithPlateBlockEntity) TestWorld.level().getBlockEntity(floor.above());
		// A plate launches nothing until 45 ticks after it switched on.
		TestWorld.tick(46);

		// The egg is spawned one block above the plate with no motion, so only the launch can move
		// it.
		ItemEntity item = new ItemEntity(TestWorld.level(), floor.getX() + 0.5, floor.getY() + 2, floor.getZ() + 0.5, new ItemStack(Items.EGG));
		item.setDeltaMovement(Vec3.ZERO);
		TestWorld.level().addFreshEntity(item);
		Vec3 start = item.position();
		TestWorld.tick(1);
		// The expected first tick of flight is point(1) of the trajectory from the egg's start to
		// the target over flightTicks, minus the start.
		Vec3 step = FaithTrajectory.flight(start, plate.target(), plate.settings().flightTicks(), false).point(1).subtract(start);
		assertTrue(step.y > 0 && step.horizontalDistance() > 0);
		// The egg's motion must equal that first step to within 1e-9: the plate sets it directly.
		assertEquals(0.0, item.getDeltaMovement().distanceTo(step), 1.0E-9);
		// Right after launching, the plate's cooldown stands at its full configured value.
		assertEquals(plate.settings().cooldown(), plate.cooldown());

		// The player is placed standing on the plate while it is still cooling down.
		ServerPlayer jumper = TestWorld.player(floor.above(2));
		TestWorld.tick(plate.settings().cooldown() - 1);
		// After cooldown - 1 ticks the cooldown hasn't run out, so nothing has been sent to the
		// player yet.
		assertTrue(launches(jumper).isEmpty());
		TestWorld.tick(2);
		// Two more ticks pass the end of the cooldown; the first launch sent carries the plate's
		// target.
		assertEquals(plate.target(), launches(jumper).getFirst().target());
	}
}
