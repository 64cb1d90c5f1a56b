/*
 * Checks the vacuum tube's multi-block placement in the server test world. A player places the
 * tube item, `place` finds the resulting root block entity, and the test reads the part positions
 * from the root's `shapes()` map. Breaking any one part must clear the root and every part. A
 * survival player then gets one tube item and a creative player gets none. Both tests work at
 * `area()` offset by (8, 0, 8), and `droppedTubes` counts item entities around that spot.
 */
package net.draviria.justifylasers.tube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class VacuumTubeTest {
	private static final String TUBE = "justify_portal_gun:vactube_128_straight";

	/** The tube a player standing 4 blocks north places on the floor at o. */
	private static VacuumTubeBlockEntity place(ServerPlayer player, BlockPos o) {
		// Puts the feet at o's x centre and 3.5 blocks north of o's z centre (o.z + 0.5 - 3.5 =
		// o.z - 3). Yaw 0 faces south toward o and pitch 0 looks level.
		player.snapTo(o.getX() + 0.5, o.getY(), o.getZ() - 3.5, 0.0F, 0.0F);
		// Uses the item on the top face of the block under o, so the click lands on o.
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, TUBE)), o.below(), Direction.UP);
		VacuumTubeBlockEntity tube = null;
		// Scans a 13×7×13 box because the root may end up away from o. The last match in iteration
		// order wins, and the result is null if no tube was placed.
		for (BlockPos pos : BlockPos.betweenClosed(o.offset(-6, 0, -6), o.offset(6, 6, 6))) {
			if (TestWorld.level().getBlockEntity(pos) instanceof VacuumTubeBlockEntity found) tube = found;
		}
		return tube;
	}

	private static int droppedTubes(BlockPos o) {
		// Counts item entities, not stack sizes, in a 17-block cube centred on o that hold the
		// tube item.
		return TestWorld.level().getEntitiesOfClass(ItemEntity.class, new AABB(o).inflate(8),
				item -> item.getItem().is(TestWorld.registered(BuiltInRegistries.ITEM, TUBE))).size();
	}

	@Test
	void placingATubeCreatesItsPartsAndBreakingAPartRemovesThemAll() {
		BlockPos o = TestWorld.area().offset(8, 0, 8);
		ServerPlayer player = TestWorld.player(o);
		VacuumTubeBlockEntity tube = place(player, o);
		BlockPos root = tube.getBlockPos();
		// `shapes()` keys are offsets from the root. Mapping them to absolute positions and
		// dropping the root leaves only the parts.
		List<BlockPos> parts = tube.shapes().keySet().stream().map(root::offset).filter(pos -> !pos.equals(root)).toList();
		assertTrue(parts.size() >= 4, parts.size() + " parts");
		for (BlockPos part : parts) {
			// Each part must name this root as its one and only owner.
			assertTrue(TestWorld.level().getBlockEntity(part) instanceof TubePartBlockEntity p && p.owners().equals(List.of(root)), part.toString());
		}

		assertTrue(player.gameMode.destroyBlock(parts.get(0)));
		assertEquals(Blocks.AIR, TestWorld.level().getBlockState(root).getBlock());
		for (BlockPos part : parts) assertEquals(Blocks.AIR, TestWorld.level().getBlockState(part).getBlock(), part.toString());
		// Exactly one entity, so the whole tube drops once rather than once per part.
		assertEquals(1, droppedTubes(o));
	}

	@Test
	void aCreativePlayerBreakingAPartGetsNoDrop() {
		BlockPos o = TestWorld.area().offset(8, 0, 8);
		ServerPlayer player = TestWorld.player(o);
		player.setGameMode(GameType.CREATIVE);
		VacuumTubeBlockEntity tube = place(player, o);
		// The first non-zero offset is any part; `BlockPos.ZERO` would be the root itself.
		BlockPos part = tube.shapes().keySet().stream().filter(rel -> !rel.equals(BlockPos.ZERO)).findFirst().orElseThrow();
		assertTrue(player.gameMode.destroyBlock(tube.getBlockPos().offset(part)));
		assertEquals(Blocks.AIR, TestWorld.level().getBlockState(tube.getBlockPos()).getBlock());
		// The creative break still removes the root but leaves no item entity.
		assertEquals(0, droppedTubes(o));
	}
}
