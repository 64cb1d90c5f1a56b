/*
 * Tests the server replaying a portal crossing that the client reports with a PortalTransitPacket,
 * its refusal of a report whose start is far from the player, and a non-player entity passing
 * through a pair. link puts up two stone walls and registers a pair on them: blue facing north on
 * the wall at z = o.z + 5, orange facing east on the wall at x = o.x + 10. walker stands a player
 * 0.35 short of blue, so one STEP of 0.5 south carries 0.15 past it.
 */
package net.draviria.justifylasers.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.network.PortalTransitPacket;
import net.draviria.justifylasers.network.PortalTransitPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A client's portal crossing, reported with PortalTransitPacket and replayed by the server. */
class PortalTraversalTest {
	/**
	 * Half a block south, sent as the step of every reported crossing and given to the item as its
	 * velocity.
	 */
	private static final Vec3 STEP = new Vec3(0, 0, 0.5);

	/** Blue on the north face of a wall 5 blocks south of o, orange on the east face of a wall to the side. */
	private static PortalPair link(BlockPos o) {
		for (int i = -2; i <= 2; i++)
			for (int y = 0; y < 4; y++) {
				TestWorld.level().setBlock(o.offset(i, y, 5), Blocks.STONE.defaultBlockState(), 3);
				// The second wall covers z = o.z + 8..12 at x = o.x + 10; its east face is at x =
				// o.x + 11, where the orange frame is placed, with its centre at z = o.z + 10.5.
				TestWorld.level().setBlock(o.offset(10, y, 10 + i), Blocks.STONE.defaultBlockState(), 3);
			}
		PortalPair pair = new PortalPair(UUID.randomUUID(),
				new PortalFrame(new Vec3(o.getX() + 0.5, o.getY() + 1, o.getZ() + 5 - PortalFrame.SURFACE_OFFSET), Direction.NORTH, Direction.UP),
				new PortalFrame(new Vec3(o.getX() + 11 + PortalFrame.SURFACE_OFFSET, o.getY() + 1, o.getZ() + 10.5), Direction.EAST, Direction.UP));
		PortalNetwork.put(TestWorld.level(), pair);
		return pair;
	}

	/** A player walking south, 0.35 short of the blue portal. */
	private static ServerPlayer walker(BlockPos o, PortalPair pair) {
		ServerPlayer player = TestWorld.player(o);
		// Yaw 0 faces south, toward blue; z is 0.35 before blue's centre.
		player.snapTo(o.getX() + 0.5, o.getY(), pair.blue().center().z - 0.35, 0.0F, 0.0F);
		return player;
	}

	private static void transit(ServerPlayer player, PortalPair pair, Vec3 start) {
		// The reported start is passed separately from the player's real position, which is what
		// the far-start test varies.
		TestWorld.send(player, new PortalTransitPayload(new PortalTransitPacket(pair.channel(), false, start, STEP, STEP, 0.0F, 0.0F)));
	}

	@Test
	void playerCrossingALinkedPairLeavesTheOtherPortalTurned() {
		BlockPos o = TestWorld.area().offset(8, 0, 8);
		PortalPair pair = link(o);
		ServerPlayer player = walker(o, pair);
		transit(player, pair, player.position());
		// The rest of the step (0.15) carries on out of the east-facing exit.
		assertEquals(pair.orange().center().z, player.getZ(), 1.0E-6);
		assertEquals(pair.orange().center().x + 0.15, player.getBoundingBox().getCenter().x, 0.01);
		// The southward velocity (0, 0, 0.5) comes out eastward as (0.5, 0, 0), and yaw 0 (south)
		// becomes -90 (east).
		assertEquals(0.5, player.getDeltaMovement().x, 1.0E-6);
		assertEquals(0.0, player.getDeltaMovement().z, 1.0E-6);
		assertEquals(-90.0F, player.getYRot(), 1.0E-3);
	}

	@Test
	void aCrossingFromFarFromThePlayerIsRefused() {
		BlockPos o = TestWorld.area().offset(8, 0, 8);
		PortalPair pair = link(o);
		ServerPlayer player = walker(o, pair);
		Vec3 before = player.position();
		// Two blocks north of the start the packet will report, so the report no longer matches
		// where the player is.
		player.snapTo(before.x, before.y, before.z - 2, 0.0F, 0.0F);
		transit(player, pair, before);
		// A refused crossing leaves the position and the yaw of 0 as they were.
		assertEquals(before.z - 2, player.getZ(), 1.0E-9);
		assertEquals(0.0F, player.getYRot());
	}

	@Test
	void anItemMovingIntoThePortalComesOutOfTheOtherOne() {
		BlockPos o = TestWorld.area().offset(8, 0, 8);
		PortalPair pair = link(o);
		ItemEntity item = new ItemEntity(TestWorld.level(), o.getX() + 0.5, o.getY() + 1, pair.blue().center().z - 0.4, new ItemStack(Items.SNOWBALL));
		// Without gravity the item stays at the portal's height for the move.
		item.setNoGravity(true);
		item.setDeltaMovement(STEP);
		TestWorld.level().addFreshEntity(item);
		// A single move call crosses without a tick, since 0.5 is more than the 0.4 gap.
		item.move(MoverType.SELF, STEP);
		// Through the north-facing blue portal and out of the east-facing orange one, moving east.
		assertEquals(pair.orange().center().z, item.getZ(), 0.01);
		assertTrue(item.getX() > pair.orange().center().x);
		assertEquals(0.5, item.getDeltaMovement().x, 1.0E-6);
		// Removed so it does not linger in the shared test world.
		item.discard();
	}
}
