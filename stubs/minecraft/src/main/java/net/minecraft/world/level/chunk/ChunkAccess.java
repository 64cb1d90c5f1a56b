// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: a chunk's sections of block states.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, int[]> heightmaps = new EnumMap<>(Heightmap.Types.class);

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Holder<Biome> biome) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(
                    new PalettedContainer<>(Blocks.AIR.defaultBlockState(), Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY)),
                    new PalettedContainer<>(biome, Strategy.createForBiomes(null)));
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    /** Stores a heightmap: per column (x + 16 z), one above the topmost matching block. */
    public void setHeightmap(Heightmap.Types type, int[] heights) {
        // Takes plain int heights here. Minecraft's setHeightmap takes the packed long array its
        // heightmap stores.
        heightmaps.put(type, heights);
    }

    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(pos.getY())].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Stores the state and answers the previous one, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return null;
        BlockState old = sections[getSectionIndex(pos.getY())].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        return old == state ? null : old;
    }
}
