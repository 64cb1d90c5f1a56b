/*
 * Checks that a turret and a companion cube placed by item use on the server are mirrored into the
 * client level. Each copy must have the same class and UUID, and a position within 0.05 blocks of
 * the server entity.
 */
package net.draviria.justifylasers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class PropsClientTest {
	@Test
	void aTurretAndACubeOnTheServerStandInTheClientLevel() {
		BlockPos o = ClientTestWorld.area();
		// The host stands at x+8, midway between the turret at x+4 and the cube at x+12, so both
		// are near the client's player.
		ClientTestWorld.moveHost(o.offset(8, 0, 0));
		// The item is used on the top face of the block at y-1, so the prop stands at y0; the AABB
		// lookups below search that block.
		ClientTestWorld.use(ClientTestWorld.item("turret"), o.offset(4, -1, 12), Direction.UP);
		ClientTestWorld.use(ClientTestWorld.item("companion_cube"), o.offset(12, -1, 12), Direction.UP);
		TurretEntity turret = ClientTestWorld.level().getEntitiesOfClass(TurretEntity.class, new AABB(o.offset(4, 0, 12))).getFirst();
		CompanionCubeEntity cube = ClientTestWorld.level().getEntitiesOfClass(CompanionCubeEntity.class, new AABB(o.offset(12, 0, 12))).getFirst();
		// Twenty ticks give the client time to receive both spawns and settle their positions
		// before the lookups by entity id.
		ClientTestWorld.tick(20);
		for (Entity served : new Entity[] {turret, cube}) {
			Entity copy = ClientTestWorld.clientLevel().getEntity(served.getId());
			assertInstanceOf(served.getClass(), copy);
			assertEquals(served.getUUID(), copy.getUUID());
			// The 0.05 tolerance allows for the client's interpolated position lagging slightly
			// behind the server's.
			assertTrue(copy.position().distanceTo(served.position()) < 0.05, copy.position() + " far from " + served.position());
		}
	}
}
