/*
 * Drives the client's own input path: the host holds a goo bucket, the camera is aimed at the
 * floor ahead, and a right click must leave goo in the level and an empty bucket in hand. A second
 * click must take the goo back up and refill the bucket.
 */
package net.draviria.justifylasers.gel;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.registry.ModGels;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The client's right click with a goo bucket and then with the empty bucket it leaves, aimed at the floor ahead. */
class GooBucketClientTest {
	@Test
	void aGooBucketPoursGooWhereTheCrosshairIsAndTheEmptyBucketTakesItBack() {
		BlockPos goo = ClientTestWorld.area().offset(8, 0, 10);
		// The host stands two blocks north of the goo cell.
		ClientTestWorld.moveHost(goo.offset(0, 0, -2));
		ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModGels.GOO_BUCKET));
		try {
			// A tick lets the client receive the held bucket before it aims and clicks.
			ClientTestWorld.tick(1);
			// Half a block below the centre of the goo cell is the top face of the floor beneath
			// it, so the click lands on that floor and the goo goes into the cell above.
			ClientTestWorld.lookAt(Vec3.atCenterOf(goo).add(0, -0.5, 0));
			ClientTestWorld.rightClick();
			ClientTestWorld.tick(1);
			assertSame(ModGels.GOO, ClientTestWorld.level().getFluidState(goo).getType());
			assertTrue(ClientTestWorld.host().getMainHandItem().is(Items.BUCKET));

			ClientTestWorld.rightClick();
			ClientTestWorld.tick(1);
			assertTrue(ClientTestWorld.level().getBlockState(goo).isAir());
			assertTrue(ClientTestWorld.host().getMainHandItem().is(ModGels.GOO_BUCKET));
		} finally {
			// Empties the hand and clears the cell whether or not the assertions pass.
			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			ClientTestWorld.level().setBlock(goo, Blocks.AIR.defaultBlockState(), 3);
			ClientTestWorld.tick(1);
		}
	}
}
