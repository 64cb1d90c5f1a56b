/*
 * Builds a closed room: each chunk starts solid with the non-portal surface block, then the
 * columns that overlap the room are carved to air, with light blocks on a grid, as ChamberLayout
 * decides. The room is centred on x = 0, z = 0 with its floor at y = 63. state() is the one
 * per-position rule, used by fill() when chunks are built and by getBaseColumn() for column
 * queries, so both agree. Surface, carver, decoration and mob steps do nothing, which leaves
 * fill() as the only source of terrain.
 */
package net.draviria.justifylasers.loader.forge.world;

import java.util.EnumSet;
import java.util.List;

import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChamberGenerator extends ChunkGenerator {
    private final Holder<Biome> biome;
    private final ChamberLayout layout;

    protected ChamberGenerator(Holder<Biome> biome, int width, int depth, int height) {
        // The fixed biome source gives every position the same biome, and the settings function
        // returns empty settings for any biome, so no features are placed; ChamberLayout rejects
        // out-of-range sizes with IllegalArgumentException.
        super(new FixedBiomeSource(biome), ignored -> BiomeGenerationSettings.EMPTY);
        this.biome = biome;
        this.layout = new ChamberLayout(width, depth, height);
    }

    public Holder<Biome> biome() {
        return biome;
    }

    public ChamberLayout layout() {
        return layout;
    }

    public int width() {
        return layout.width();
    }

    public int depth() {
        return layout.depth();
    }

    public int height() {
        return layout.height();
    }

    /**
     * Interior positions become light blocks where ChamberLayout.light() holds and air elsewhere;
     * everything outside the interior, including floor, walls and ceiling, is the solid surface
     * block.
     */
    public BlockState state(int x, int y, int z) {
        return (layout.interior(x, y, z) ? (layout.light(x, y, z) ? Blocks.LIGHT : Blocks.AIR) : ModPortals.NON_PORTAL_SURFACE)
                .defaultBlockState();
    }

    protected ChunkAccess fill(ChunkAccess chunk) {
        // Start with every section solid, then carve the chamber interior out of it
        var state = ModPortals.NON_PORTAL_SURFACE.defaultBlockState();
        // Each section gets a container holding only the solid state, and its existing biome
        // container is reused.
        var sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(new PalettedContainer<>(
                    Block.BLOCK_STATE_REGISTRY,
                    state,
                    PalettedContainer.Strategy.SECTION_STATES
            ), sections[i].getBiomes());
        }

        int startX = chunk.getPos().getMinBlockX();
        int startZ = chunk.getPos().getMinBlockZ();
        var mutable = new BlockPos.MutableBlockPos();
        // The bounds clip the chamber's x and z range to this chunk. For width 32 the chamber
        // spans x = -16 to 15; a chunk starting at x = 16 gets max(16, -16) = 16 up to min(32, 16)
        // = 16, so it sets no columns and keeps only the solid fill.
        for (int x = Math.max(startX, -width() / 2); x < Math.min(startX + 16, width() - width() / 2); x++) {
            for (int z = Math.max(startZ, -depth() / 2); z < Math.min(startZ + 16, depth() - depth() / 2); z++) {
                // y runs from 64 to FLOOR + height, exactly the interior's vertical range, so
                // every block set here is air or light; the layer above stays solid as the
                // ceiling.
                for (int y = 64; y <= ChamberLayout.FLOOR + height(); y++) {
                    chunk.setBlockState(mutable.set(x, y, z), state(x, y, z), false);
                }
            }
        }

        // Primed after carving so the world-generation heightmaps see the final blocks.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
        return chunk;
    }

    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    @Override
    public int getMinY() {
        return -64;
    }

    @Override
    public int getGenDepth() {
        return 384;
    }

    @Override
    public int getSeaLevel() {
        return -64;
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        return ChamberLayout.FLOOR + 1;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return level.getMaxBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Index 0 is the lowest build y; with a minimum of -64, index 128 maps to y = 64, the
        // first interior layer.
        var states = new BlockState[level.getHeight()];
        for (int y = 0; y < states.length; y++) {
            states[y] = state(x, y + level.getMinBuildHeight(), z);
        }
        return new NoiseColumn(level.getMinBuildHeight(), states);
    }

    @Override
    public void addDebugScreenInfo(List<String> text, RandomState random, BlockPos pos) {
        text.add("Test Chamber: " + width() + " x " + depth() + " x " + height());
    }
}
