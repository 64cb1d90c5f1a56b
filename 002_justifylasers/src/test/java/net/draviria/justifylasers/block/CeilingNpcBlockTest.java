package net.draviria.justifylasers.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.registry.ModPortals;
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

class CeilingNpcBlockTest {
	@Test
	void breakingAPartTakesTheWholeNpcDownDroppingOnlyForASurvivalPlayer() {
		for (GameType mode : new GameType[] {GameType.SURVIVAL, GameType.CREATIVE}) {
			BlockPos o = TestWorld.area().offset(16, 0, 16);
			BlockPos root = o.above(12);
			TestWorld.level().setBlock(root.above(), Blocks.STONE.defaultBlockState(), 3);
			ServerPlayer player = TestWorld.player(o.offset(0, 0, -12));
			TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:glados")), root.above(), Direction.DOWN);
			BlockPos part = null;
			for (BlockPos at : BlockPos.betweenClosed(root.offset(-2, -11, -2), root.offset(2, 0, 2)))
				if (part == null && !at.equals(root) && TestWorld.level().getBlockState(at).is(ModPortals.GLADOS)) part = at.immutable();
			player.setGameMode(mode);
			player.gameMode.destroyBlock(part);
			assertEquals(Blocks.AIR, TestWorld.level().getBlockState(root).getBlock());
			int drops = TestWorld.level().getEntitiesOfClass(ItemEntity.class, new AABB(root).inflate(16)).size();
			assertEquals(mode == GameType.CREATIVE, drops == 0, mode + " drops " + drops);
		}
	}
}
