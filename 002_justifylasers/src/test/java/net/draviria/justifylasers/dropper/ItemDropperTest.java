/*
 * Tests the item dropper block. Placed against a wall and given a template stack, it spawns
 * nothing while unpowered, spawns one copy at its outlet on a button's rising edge, and spawns a
 * new one once that copy is gone. A second case hangs one facing down from a ceiling with a
 * companion cube as its template and checks that the cube lands on the floor under the outlet.
 */
package net.draviria.justifylasers.dropper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.draviria.justifylasers.PhysicsPlatform;
import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.block.entity.ItemDropperBlockEntity;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class ItemDropperTest {
	private static ItemStack item(String id) {
		return new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:" + id));
	}

	@Test
	void poweredDropperSpawnsItsTemplateAtTheMouthAndReplacesItWhenGone() {
		BlockPos o = TestWorld.area().offset(4, 0, 4);
		// A stone wall one cell wide in x, three high and four long in z gives the dropper a face
		// to be placed on.
		for (int z = 0; z < 4; z++) for (int y = 0; y < 3; y++) TestWorld.level().setBlock(o.offset(0, y, z), Blocks.STONE.defaultBlockState(), 3);
		ServerPlayer player = TestWorld.player(o.offset(12, 0, 12));
		// Used on the east face of the wall cell at z + 1, the dropper lands at (1, 0, 1) facing
		// east.
		TestWorld.use(player, item("item_dropper"), o.offset(0, 0, 1), Direction.EAST);
		ItemDropperBlockEntity dropper = (ItemDropperBlockEntity) TestWorld.level().getBlockEntity(o.offset(1, 0, 1));
		assertEquals(Direction.EAST, dropper.facing());
		dropper.setItem(0, new ItemStack(Items.ARMOR_STAND));
		dropper.configure(new ItemDropperSettings(true, 0, 3, 0, 100, 1, true));
		AABB front = new AABB(dropper.outlet(), dropper.outlet()).inflate(3, 2, 3);
		// Forty unpowered ticks must leave the box around the outlet empty.
		TestWorld.tick(40);
		assertTrue(TestWorld.level().getEntitiesOfClass(ArmorStand.class, front).isEmpty());

		// A standing button beside the dropper gives the rising edge that triggers it.
		TestWorld.use(player, item("standing_button"), o.offset(1, -1, 0), Direction.UP);
		TestWorld.use(player, ItemStack.EMPTY, o.offset(1, 1, 0), Direction.NORTH);
		// Forty-five ticks are allowed for the spawn after the press; exactly one stand must
		// appear, and the dropper must count one active copy.
		TestWorld.tick(45);
		List<ArmorStand> stands = TestWorld.level().getEntitiesOfClass(ArmorStand.class, front);
		assertEquals(1, stands.size());
		assertEquals(1, dropper.activeCount());

		// Discarding the spawned stand lets the dropper replace it; the new stand's UUID differs,
		// so it is a new entity and not the old one.
		stands.get(0).discard();
		TestWorld.tick(110);
		List<ArmorStand> replaced = TestWorld.level().getEntitiesOfClass(ArmorStand.class, front);
		assertEquals(1, replaced.size());
		assertNotEquals(stands.get(0).getUUID(), replaced.get(0).getUUID());
	}

	@Test
	void aDropperWhoseTemplateIsACompanionCubeDropsOneThatLandsBelowIt() {
		// The test runs only where PhysicsPlatform.assume lets it.
		PhysicsPlatform.assume();
		BlockPos o = TestWorld.area().offset(4, 0, 4);
		BlockPos ceiling = o.offset(0, 6, 0);
		TestWorld.level().setBlock(ceiling, Blocks.STONE.defaultBlockState(), 3);
		ServerPlayer player = TestWorld.player(o.offset(6, 0, 6));
		// Used on the down face of the ceiling stone, the dropper hangs below it at
		// ceiling.below(), facing down.
		TestWorld.use(player, item("item_dropper"), ceiling, Direction.DOWN);
		ItemDropperBlockEntity dropper = (ItemDropperBlockEntity) TestWorld.level().getBlockEntity(ceiling.below());
		assertEquals(Direction.DOWN, dropper.facing());
		dropper.setItem(0, item("companion_cube"));
		dropper.configure(new ItemDropperSettings(true, 0, 0, 0, 100, 1));
		TestWorld.tick(100);
		List<CompanionCubeEntity> cubes = TestWorld.level().getEntitiesOfClass(CompanionCubeEntity.class, new AABB(o).inflate(2, 8, 2));
		try {
			assertEquals(1, cubes.size());
			assertTrue(cubes.get(0).onGround());
			// The cube rests on the floor at o's y, under the outlet's x and z, within 0.01.
			assertEquals(o.getY(), cubes.get(0).getY(), 0.01);
			assertEquals(dropper.outlet().x, cubes.get(0).getX(), 0.01);
			assertEquals(dropper.outlet().z, cubes.get(0).getZ(), 0.01);
		} finally {
			cubes.forEach(CompanionCubeEntity::discard);
		}
	}
}
