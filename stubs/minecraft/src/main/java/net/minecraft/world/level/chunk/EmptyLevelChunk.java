// Stand-in for Minecraft's net.minecraft.world.level.chunk.EmptyLevelChunk: only the members the program calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The chunk a client reads where the server has sent none: all air, and nothing can be placed in it. */
public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        return null;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
    }
}
