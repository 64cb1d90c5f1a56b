// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: a readable level that can also be written.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    boolean addFreshEntity(Entity entity);

    RandomSource getRandom();

    MinecraftServer getServer();

    long getGameTime();
}
