/*
 * Generates a world that is one closed box. Every block is a solid non-portal surface except a
 * rectangular hollow centred on x = 0, z = 0, which has its floor at y = 63 and light blocks on a
 * regular grid. Subclasses supply the codec and call fill from their chunk-filling hook. Both fill
 * and getBaseColumn ask state, which asks the shared ChamberLayout, so the blocks placed and the
 * columns reported agree. Surface building, carving, decoration and mob spawning do nothing, so
 * nothing else is added to a chunk.
 */
package net.draviria.justifylasers.world;

import java.util.EnumSet;
import java.util.List;

import net.draviria.justifylasers.registry.ModPortals;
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
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChamberGenerator extends ChunkGenerator {
    private final Holder<Biome> biome;
    private final ChamberLayout layout;

    protected ChamberGenerator(Holder<Biome> biome, int width, int depth, int height) {
        // A fixed biome source gives every position the one biome. The settings lookup returns
        // empty generation settings for any biome, so no features come from biome data.
        super(new FixedBiomeSource(biome), ignored -> BiomeGenerationSettings.EMPTY);

        this.biome = biome;
        // The ChamberLayout constructor throws IllegalArgumentException for out-of-range sizes, so
        // a generator with bad dimensions fails here, at construction.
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
     * Inside the interior, grid points become light blocks and all other cells become air. Every
     * position outside, including any y below the floor or above the ceiling, gets the solid
     * surface block.
     */
    public BlockState state(int x, int y, int z) {
        return layout.interior(x, y, z)
            ? (layout.light(x, y, z) ? Blocks.LIGHT : Blocks.AIR).defaultBlockState()
            : ModPortals.NON_PORTAL_SURFACE.defaultBlockState();
    }

    protected ChunkAccess fill(ChunkAccess chunk) {
        // Start with every section solid, then carve out the chamber interior
        var solid = ModPortals.NON_PORTAL_SURFACE.defaultBlockState();
        var sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            // Replacing each section with a fresh container filled with the solid state makes the
            // whole chunk solid in one step. The section's existing biome data is kept.
            sections[i] = new LevelChunkSection(
                new PalettedContainer<>(solid, Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY)),
                sections[i].getBiomes()
            );
        }

        int sx = chunk.getPos().getMinBlockX();
        int sz = chunk.getPos().getMinBlockZ();
        var pos = new BlockPos.MutableBlockPos();

        // The loop covers only the overlap of this chunk's 16 columns with the chamber's range
        // [-width/2, width - width/2). For width 32 that range is -16..15, so the chunk at minimum
        // x 0 loops over 0..15 and the chunk at 16 does not loop at all.
        for (int x = Math.max(sx, -width() / 2); x < Math.min(sx + 16, width() - width() / 2); x++) {
            for (int z = Math.max(sz, -depth() / 2); z < Math.min(sz + 16, depth() - depth() / 2); z++) {
                // With FLOOR 63 and height 12 this carves y 64 to 75, and the floor row at 63
                // stays solid.
                for (int y = ChamberLayout.FLOOR + 1; y <= ChamberLayout.FLOOR + height(); y++) {
                    chunk.setBlockState(pos.set(x, y, z), state(x, y, z), 0);
                }
            }
        }

        // Heightmaps are primed only after carving, so they are computed from the final blocks.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
        return chunk;
    }

    @Override
    public void buildSurface(final WorldGenRegion level, final StructureManager structureManager, final RandomState random, final ChunkAccess chunk) {
    }

    @Override
    public void applyCarvers(final WorldGenRegion level, final long seed, final RandomState random, final BiomeManager biomeManager, final StructureManager structureManager, final ChunkAccess chunk) {
    }

    @Override
    public void applyBiomeDecoration(final WorldGenLevel level, final ChunkAccess chunk, final StructureManager structureManager) {
    }

    @Override
    public void spawnOriginalMobs(final WorldGenRegion level) {
    }

    @Override
    public int getMinY() {
        return -64;
    }

    @Override
    public int getGenDepth() {
        // With a minimum y of -64 and a depth of 384, the world spans y -64 to 319. The largest
        // allowed height, 192, reaches only y 255.
        return 384;
    }

    @Override
    public int getSeaLevel() {
        return -64;
    }

    @Override
    public int getSpawnHeight(final LevelHeightAccessor level) {
        // y 64 is the chamber's lowest air layer, so a spawn there stands directly on the solid
        // floor.
        return ChamberLayout.FLOOR + 1;
    }

    @Override
    public int getBaseHeight(final int x, final int z, final Heightmap.Types heightmap, final LevelHeightAccessor level, final RandomState random) {
        // Returns the top of the level for every column and heightmap type, whatever the chamber's
        // size.
        return level.getMaxY();
    }

    @Override
    public NoiseColumn getBaseColumn(final int x, final int z, final LevelHeightAccessor level, final RandomState random) {
        var column = new BlockState[level.getHeight()];
        for (int y = 0; y < column.length; y++) {
            // Array index 0 is level.getMinY(), so each index is shifted by that amount to get the
            // world y. With a minimum y of -64, index 128 is y 64.
            column[y] = state(x, y + level.getMinY(), z);
        }

        return new NoiseColumn(level.getMinY(), column);
    }

    @Override
    public void addDebugScreenInfo(final List<String> info, final RandomState random, final BlockPos pos) {
        // Shows the chamber's size, for example "Test Chamber: 32 x 32 x 12", on the debug screen.
        info.add("Test Chamber: " + width() + " x " + depth() + " x " + height());
    }
}
