/*
 * Checks that a gel blob spawned on the server level appears as an entity in the client level with
 * the same UUID, kind and radius. It then checks that the client copy follows the falling server
 * blob closely, and that the copy leaves the client level after the server blob dissolves in
 * water. Server and client advance together through ClientTestWorld's ticks, so each client-side
 * assertion comes after at least one tick following the server change it looks for.
 */
package net.draviria.justifylasers.gel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.entity.GelBlobEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GelBlobClientTest {
	@Test
	void aGelBlobOnTheServerFallsInTheClientLevelUntilItDissolves() {
		BlockPos o = ClientTestWorld.area();
		// The host stands in the blob's column of x, twelve blocks north of it.
		ClientTestWorld.moveHost(o.offset(12, 0, 0));
		// A pool three deep under the blob, which dissolves it without paint.
		for (int y = 0; y < 3; y++) ClientTestWorld.level().setBlock(o.offset(12, y, 12), Blocks.WATER.defaultBlockState(), 3);
		assertTrue(GelNetwork.spawn(ClientTestWorld.level(), GelKind.PROPULSION, Vec3.atCenterOf(o.offset(12, 8, 12)),
				new Vec3(0, -0.4, 0), 0.5F, o));
		// The spawned blob is found by searching its spawn cell widened by one block on each side;
		// getFirst throws if the search finds nothing.
		GelBlobEntity blob = ClientTestWorld.level().getEntitiesOfClass(GelBlobEntity.class, new AABB(o.offset(12, 8, 12)).inflate(1)).getFirst();
		double start = blob.getY();
		ClientTestWorld.tick(1);
		GelBlobEntity copy = (GelBlobEntity) ClientTestWorld.clientLevel().getEntity(blob.getId());
		assertEquals(blob.getUUID(), copy.getUUID());
		assertEquals(GelKind.PROPULSION, copy.kind());
		assertEquals(0.5F, copy.radius());

		ClientTestWorld.tick(4);
		// Five ticks have passed since the spawn, and the server blob must have dropped more than
		// 1.5 blocks by then; the client copy lags, so it is held to the looser 1.0 bound.
		assertTrue(blob.getY() < start - 1.5);
		// The copy follows the positions the server sends every other tick, a tick or two behind.
		assertTrue(copy.getY() < start - 1.0 && copy.position().distanceTo(blob.position()) < 1.0,
				copy.position() + " far from " + blob.position());
		// Ticks one at a time, for at most 60 ticks, until the blob has reached the pool and been
		// removed; the cap stops a blob that never dissolves from hanging the test, and the next
		// assertion then fails.
		for (int i = 0; i < 60 && !blob.isRemoved(); i++) ClientTestWorld.tick(1);
		assertTrue(blob.isRemoved());
		// One more tick is needed for the removal to reach the client level.
		ClientTestWorld.tick(1);
		assertNull(ClientTestWorld.clientLevel().getEntity(blob.getId()));
	}
}
