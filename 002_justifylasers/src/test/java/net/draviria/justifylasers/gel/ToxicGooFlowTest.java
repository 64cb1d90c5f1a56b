package net.draviria.justifylasers.gel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.registry.ModGels;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

import org.junit.jupiter.api.Test;

/** The goo bucket used by a player, and the goo's flow by ToxicGooFluid's own rules at its scheduled ticks. */
class ToxicGooFlowTest {
	private static FluidState fluid(BlockPos pos) {
		return TestWorld.level().getFluidState(pos);
	}

	/** The player, two cells north of target and facing south, looks down at the floor under target and empties the bucket. */
	private static void pour(BlockPos target) {
		ServerPlayer player = TestWorld.player(target.offset(0, 0, -2));
		player.snapTo(target.getX() + 0.5, target.getY(), target.getZ() - 1.5, 0.0F, 45.0F);
		ItemStack bucket = new ItemStack(ModGels.GOO_BUCKET);
		player.setItemInHand(InteractionHand.MAIN_HAND, bucket);
		assertTrue(player.gameMode.useItem(player, TestWorld.level(), bucket, InteractionHand.MAIN_HAND).consumesAction());
		assertTrue(player.getMainHandItem().is(Items.BUCKET));
	}

	@Test
	void pouredGooFlowsOutEveryFifteenTicksMakesNoSourceAndDriesUpWithoutOne() {
		BlockPos first = TestWorld.area().offset(14, 0, 16);
		BlockPos second = first.offset(2, 0, 0);
		pour(first);
		pour(second);
		assertTrue(fluid(first).isSource());
		assertSame(ModGels.GOO, fluid(first).getType());

		TestWorld.tick(14);
		assertTrue(fluid(first.offset(-1, 0, 0)).isEmpty());
		TestWorld.tick(1);
		assertEquals(7, fluid(first.offset(-1, 0, 0)).getAmount());
		assertEquals(7, fluid(first.offset(0, 0, -1)).getAmount());
		// Between two sources water would turn into a source; goo stays a flow.
		assertFalse(fluid(first.offset(1, 0, 0)).isSource());
		TestWorld.tick(15);
		assertEquals(6, fluid(first.offset(-2, 0, 0)).getAmount());
		TestWorld.tick(90);
		assertFalse(fluid(first.offset(1, 0, 0)).isSource());
		assertEquals(1, fluid(first.offset(-7, 0, 0)).getAmount());
		assertTrue(fluid(first.offset(-8, 0, 0)).isEmpty());

		TestWorld.level().setBlock(first, Blocks.AIR.defaultBlockState(), 3);
		TestWorld.level().setBlock(second, Blocks.AIR.defaultBlockState(), 3);
		TestWorld.tick(120);
		assertTrue(fluid(first.offset(1, 0, 0)).isEmpty());
		assertTrue(fluid(first.offset(-3, 0, 0)).isEmpty());
	}
}
