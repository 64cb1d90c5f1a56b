package net.draviria.justifylasers.client.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The item meshes that the addon's client module registers, as the cube's renderers use them. */
class CubeMeshDissolveClientTest {
	@Test
	void aCubeFallingThroughAGrillIsCapturedWithItsRegisteredMesh() {
		BlockPos o = ClientTestWorld.area();
		ClientTestWorld.moveHost(o.offset(8, 0, 0));
		// A two-high grill whose field runs east in the plane z = 4.5, and a stone above the field carrying a cube.
		BlockPos grill = o.offset(3, 0, 4), ledge = o.offset(6, 3, 4);
		try {
			for (int y = 0; y < 2; y++) {
				ClientTestWorld.level().setBlock(grill.offset(-1, y, 0), Blocks.STONE.defaultBlockState(), 3);
				ClientTestWorld.use(ClientTestWorld.item("emancipation_grill"), grill.offset(-1, y, 0), Direction.EAST);
			}
			ClientTestWorld.level().setBlock(ledge, Blocks.STONE.defaultBlockState(), 3);
			ClientTestWorld.use(ClientTestWorld.item("companion_cube"), ledge, Direction.UP);
			CompanionCubeEntity cube = ClientTestWorld.level()
					.getEntitiesOfClass(CompanionCubeEntity.class, new AABB(ledge.above())).getFirst();
			ClientTestWorld.tick(5);
			assertNotNull(ClientTestWorld.clientLevel().getEntity(cube.getId()));
			assertNotNull(ResourceItemMeshes.pose(new ItemStack(ModPortals.COMPANION_CUBE_ITEM), 0.0F, 0.0F));
			// The mesh caches are dropped as a resource reload does, so the cube's mesh is read again below.
			ResourceItemMeshes.clear();
			String log = ClientTestWorld.log(() -> {
				ClientTestWorld.level().setBlock(ledge, Blocks.AIR.defaultBlockState(), 3);
				for (int i = 0; i < 40 && !cube.isRemoved(); i++) ClientTestWorld.tick(1);
				ClientTestWorld.tick(2);
			});
			assertTrue(cube.isRemoved());
			assertNull(ClientTestWorld.clientLevel().getEntity(cube.getId()));
			assertFalse(log.contains("Cannot load item mesh"), log);
		} finally {
			for (int y = 0; y < 2; y++) ClientTestWorld.level().setBlock(grill.offset(0, y, 0), Blocks.AIR.defaultBlockState(), 3);
			ClientTestWorld.level().setBlock(ledge, Blocks.AIR.defaultBlockState(), 3);
			ClientTestWorld.tick(2);
		}
	}
}
