package net.draviria.justifylasers.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.draviria.justifylasers.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A player breaks one cell of a multi-cell device: the whole device goes, and only a survival player gets it back, once. */
class PlayerBreakDropsTest {
	/**
	 * A player places the device on the floor (or under a ceiling), then a player in each mode breaks one of its
	 * cells other than the one holding its block entity; the whole device goes, and only survival drops it, once.
	 */
	private static void breakOneCell(String id, boolean ceiling) {
		Item item = TestWorld.registered(BuiltInRegistries.ITEM, id);
		Block block = TestWorld.registered(BuiltInRegistries.BLOCK, id);
		for (GameType mode : new GameType[] {GameType.SURVIVAL, GameType.CREATIVE}) {
			BlockPos o = TestWorld.area().offset(16, 0, 16);
			BlockPos on = ceiling ? o.above(13) : o.below();
			TestWorld.level().setBlock(on, Blocks.STONE.defaultBlockState(), 3);
			ServerPlayer player = TestWorld.player(o.offset(0, 0, -12));
			TestWorld.use(player, new ItemStack(item), on, ceiling ? Direction.DOWN : Direction.UP);
			Iterable<BlockPos> cells = BlockPos.betweenClosed(o.offset(-4, 0, -4), o.offset(4, 12, 4));
			BlockPos cell = null;
			for (BlockPos at : cells)
				if (cell == null && TestWorld.level().getBlockState(at).is(block) && TestWorld.level().getBlockEntity(at) == null) cell = at.immutable();
			assertNotNull(cell, id + " placed with more than one cell");
			player.setGameMode(mode);
			assertTrue(player.gameMode.destroyBlock(cell));
			for (BlockPos at : cells) assertFalse(TestWorld.level().getBlockState(at).is(block), id + " left at " + at);
			List<ItemStack> drops = TestWorld.level().getEntitiesOfClass(ItemEntity.class, new AABB(o).inflate(16)).stream().map(ItemEntity::getItem).toList();
			assertEquals(mode == GameType.SURVIVAL ? 1 : 0, drops.size(), mode + " " + id + " drops " + drops);
			if (mode == GameType.SURVIVAL) assertTrue(drops.getFirst().is(item) && drops.getFirst().getCount() == 1, drops.toString());
		}
	}

	@Test
	void ceilingNpcComesDownThroughItsRootDroppingItOnce() {
		breakOneCell("justify_portal_gun:glados", true);
	}

	@Test
	void floorButtonFunnelAndGelDispenserDropFromTheBrokenCellOnly() {
		breakOneCell("justify_portal_gun:floor_button", false);
		breakOneCell("justify_portal_gun:excursion_funnel", false);
		breakOneCell("justify_portal_gun:repulsion_gel_dispenser_medium", false);
	}
}
