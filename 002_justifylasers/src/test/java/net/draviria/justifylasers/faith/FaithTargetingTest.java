/*
 * Checks that the configurator links a faith plate to a target: a sneaking use on the plate
 * selects it, then a plain use on a block face sets the target. The target is the bottom centre of
 * the block in front of the clicked face, and the face is stored too.
 */
package net.draviria.justifylasers.faith;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FaithTargetingTest {
	@Test
	void configuratorSelectsAFaithPlateThenSetsItsTarget() {
		BlockPos o = TestWorld.area().offset(4, 0, 4);
		ServerPlayer player = TestWorld.player(o.offset(0, 0, 8));
		TestWorld.use(player, new ItemStack(ModPortals.FAITH_PLATE), o.below(), Direction.UP);
		FaithPlateBlockEntity plate = (FaithPlateBlockEntity) TestWorld.level().getBlockEntity(o);
		// The wall block is at o + (12, 2, 3); clicking its west face aims the plate at the air
		// block at o + (11, 2, 3).
		BlockPos wall = o.offset(12, 2, 3);
		TestWorld.level().setBlock(wall, Blocks.STONE.defaultBlockState(), 3);

		// The plate's own use takes a plain click, so the plate is selected sneaking.
		ItemStack configurator = new ItemStack(ModPortals.CONFIGURATOR);
		player.setShiftKeyDown(true);
		TestWorld.use(player, configurator, o, Direction.UP);
		// Sneaking is released before the second use; the target click is a plain use.
		player.setShiftKeyDown(false);
		TestWorld.use(player, configurator, wall, Direction.WEST);
		// For the wall at o + (12, 2, 3), the target is x + 11.5, y + 2, z + 3.5 relative to o:
		// the bottom centre of the block west of the wall.
		assertEquals(Vec3.atBottomCenterOf(wall.relative(Direction.WEST)), plate.target());
		assertEquals(Direction.WEST, plate.targetFace());
	}
}
