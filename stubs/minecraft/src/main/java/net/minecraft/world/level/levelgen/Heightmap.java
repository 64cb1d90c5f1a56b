// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: the topmost matching block of each column.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class Heightmap {
    private Heightmap() {
    }

    /** Computes the given heightmaps of the chunk from its blocks and stores them in it. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Types type : types) {
            int[] heights = new int[256];
            for (int i = 0; i < 256; i++) {
                int x = chunk.getPos().getMinBlockX() + (i & 15), z = chunk.getPos().getMinBlockZ() + (i >> 4);
                int y = chunk.getMaxY();
                while (y >= chunk.getMinY() && !type.isOpaque().test(chunk.getBlockState(pos.set(x, y, z)))) y--;
                // Stores the absolute height. Minecraft's heightmap packs it as an offset from the
                // chunk's minimum y.
                heights[i] = y + 1;
            }
            chunk.setHeightmap(type, heights);
        }
    }

    /**
     * MOTION_BLOCKING_NO_LEAVES is absent here, although Minecraft has it as a sixth type.
     */
    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
