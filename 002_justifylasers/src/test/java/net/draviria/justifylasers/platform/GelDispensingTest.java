/*
 * Checks that a dispenser facing east and holding a propulsion gel bucket fires a gel blob when a
 * standing button beside it is pressed. The blob must appear within half a block of the cell east
 * of the dispenser, be of the propulsion kind and move east faster than 0.4 per tick. The slot
 * must be left holding an empty bucket.
 */
package net.draviria.justifylasers.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.gel.GelKind;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class GelDispensingTest {
	@Test
	void poweredDispenserTurnsAGelBucketIntoABlobPastItsFace() {
		BlockPos o = TestWorld.area();
		BlockPos at = o.offset(8, 0, 8);
		TestWorld.level().setBlock(at, Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.EAST), 3);
		var dispenser = (DispenserBlockEntity) TestWorld.level().getBlockEntity(at);
		dispenser.setItem(0, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:propulsion_gel_bucket")));

		// A player stands a chamber button beside the dispenser and presses it.
		var player = TestWorld.player(at.offset(-4, 0, 0));
		// The button goes on the top face of the block under the dispenser's west neighbour, so it
		// stands level with the dispenser.
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:standing_button")),
				at.relative(Direction.WEST).below(), Direction.UP);
		TestWorld.use(player, ItemStack.EMPTY, at.relative(Direction.WEST), Direction.UP);

		// Searched right after the press with no tick in between; the box is the east cell grown
		// by 0.5 on every side.
		List<GelBlobEntity> blobs = TestWorld.level().getEntitiesOfClass(GelBlobEntity.class, new AABB(at.relative(Direction.EAST)).inflate(0.5));
		assertEquals(1, blobs.size());
		assertEquals(GelKind.PROPULSION, blobs.get(0).kind());
		assertTrue(blobs.get(0).getDeltaMovement().x > 0.4);
		assertTrue(dispenser.getItem(0).is(Items.BUCKET));
	}
}
