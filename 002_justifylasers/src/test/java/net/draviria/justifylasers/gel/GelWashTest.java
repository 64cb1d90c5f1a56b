/*
 * Puts gel in place in two ways, by coating a mob directly and by dropping blobs onto floors. It
 * then reads the gel back through GelMotion.coating and the per-chunk paint map to see what water
 * and rain took off.
 */
package net.draviria.justifylasers.gel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Water and rain wash gel off: the coat of an entity in water, and paint on a floor under the open sky in rain. */
class GelWashTest {
	@Test
	void aCoatedMobSteppingIntoWaterLosesItsCoat() {
		BlockPos at = TestWorld.area().offset(8, 0, 8);
		// The water is one block east of the mob's starting cell, so the first tick passes on dry
		// ground and the coat must still be there.
		TestWorld.level().setBlock(at.offset(1, 0, 0), Blocks.WATER.defaultBlockState(), 3);
		Zombie zombie = new Zombie(EntityTypes.ZOMBIE, TestWorld.level());
		zombie.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
		TestWorld.level().addFreshEntity(zombie);
		try {
			GelMotion.coat(zombie, GelKind.REPULSION);
			TestWorld.tick(1);
			assertEquals(1, GelMotion.coating(zombie));
			// Moving the mob into the water cell; a single tick must clear the coat.
			zombie.snapTo(at.getX() + 1.5, at.getY(), at.getZ() + 0.5, 0, 0);
			TestWorld.tick(1);
			assertEquals(0, GelMotion.coating(zombie));
		} finally {
			// The zombie is discarded even when an assertion fails, so it cannot carry into later
			// tests that use the same area.
			zombie.discard();
		}
	}

	/** Whether the top face of the floor block at pos is painted. */
	private static boolean painted(BlockPos pos) {
		// A chunk with no paint can come back null, which counts as unpainted.
		GelPaint.Chunk chunk = GelNetwork.paint(TestWorld.level()).chunk(ChunkPos.pack(pos));
		return chunk != null && chunk.at(pos).stream().anyMatch(c -> c.face().side() == Direction.UP);
	}

	@Test
	void rainWashesPaintUnderTheOpenSkyButNotUnderARoof() {
		BlockPos origin = TestWorld.area();
		BlockPos open = origin.offset(6, -1, 6);
		BlockPos covered = origin.offset(16, -1, 6);
		// The stone sits four blocks above the covered floor, above the point two blocks up where
		// that floor's blob is spawned, so it roofs the floor without being in the blob's way.
		TestWorld.level().setBlock(covered.above(4), Blocks.STONE.defaultBlockState(), 3);
		for (BlockPos floor : new BlockPos[] {open, covered}) {
			assertTrue(GelNetwork.spawn(TestWorld.level(), GelKind.PROPULSION, Vec3.atCenterOf(floor.above(2)), new Vec3(0, -0.5, 0), 0.3F, origin));
		}
		TestWorld.tick(10);
		assertTrue(painted(open) && painted(covered));
		// The cast gives direct control of rain; the finally block turns it off again so other
		// tests never run in rain.
		ServerLevelData weather = (ServerLevelData) TestWorld.level().getLevelData();
		weather.setRaining(true);
		try {
			TestWorld.tick(20);
		} finally {
			weather.setRaining(false);
		}
		// Twenty ticks of rain must clear the open floor while the roofed one keeps its paint.
		assertFalse(painted(open));
		assertTrue(painted(covered));
	}
}
