/*
 * Uses the companion cube item on the top of a floor block, then checks that exactly one cube
 * entity appears, centred on that block and resting on its top, and that one of the two items is
 * used up.
 */
package net.draviria.justifylasers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CubeItemTest {
	@Test
	void companionCubeItemPlacesACubeOnTheClickedBlock() {
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		// The player stands four blocks south of the cell above the floor.
		var player = TestWorld.player(floor.above().offset(0, 0, 4));
		ItemStack stack = new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:companion_cube"), 2);
		TestWorld.use(player, stack, floor, Direction.UP);

		// The search box is the single cell above the floor.
		List<CompanionCubeEntity> cubes = TestWorld.level().getEntitiesOfClass(CompanionCubeEntity.class, new AABB(floor.above()));
		// Taken out before any tick, so what is checked is where the item put the cube.
		cubes.forEach(CompanionCubeEntity::discard);
		assertEquals(1, cubes.size());
		Vec3 at = cubes.get(0).position();
		assertEquals(floor.getX() + 0.5, at.x, 1e-6);
		// The height gets a looser tolerance than x and z.
		assertEquals(floor.getY() + 1.0, at.y, 0.01);
		assertEquals(floor.getZ() + 0.5, at.z, 1e-6);
		// The stack started with two items.
		assertEquals(1, stack.getCount());
	}
}
