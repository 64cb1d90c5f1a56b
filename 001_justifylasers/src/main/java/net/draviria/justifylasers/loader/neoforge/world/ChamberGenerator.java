/*
 * Generates a closed test chamber: every block is solid except a box of air and light blocks
 * centred on x = 0, z = 0 and starting one block above ChamberLayout.FLOOR. ChamberLayout decides
 * which positions are inside the box and which hold lights. state() turns that answer into a
 * block. fill() writes the blocks into real chunks, and getBaseColumn() gives the same answer for
 * a single column. Subclasses must call fill() from their own chunk-filling hook. The surface,
 * carver, decoration and mob-spawn stages are left empty, so fill() alone decides every block.
 */
package net.draviria.justifylasers.loader.neoforge.world;

import java.util.EnumSet;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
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

	/**
	 * The FixedBiomeSource gives every position the same biome. The generation-settings function
	 * returns EMPTY for every biome, so no features are attached. ChamberLayout checks the
	 * dimensions and throws IllegalArgumentException if any is out of range.
	 */
	protected ChamberGenerator(Holder<Biome> biome, int width, int depth, int height) {
		super(new FixedBiomeSource(biome), generation -> BiomeGenerationSettings.EMPTY);
		this.biome = biome;
		layout = new ChamberLayout(width, depth, height);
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
	 * Inside the box this gives air, or a light block where layout.light() holds; everywhere else
	 * it gives the solid surface block. Because fill() and getBaseColumn() both go through here,
	 * the placed world and the column queries match.
	 */
	public BlockState state(int x, int y, int z) {
		return layout.interior(x, y, z)
				? (layout.light(x, y, z) ? Blocks.LIGHT : Blocks.AIR).defaultBlockState()
				: ModPortals.NON_PORTAL_SURFACE.defaultBlockState();
	}

	/**
	 * Works in two passes. First every section is replaced by a new one filled only with the solid
	 * block, keeping the section's existing biomes. Then the air is carved out. Only the part of
	 * the chamber that overlaps this chunk is visited. With width 32, x runs from -16 to 15. A
	 * chunk starting at x = -16 covers -16..-1. A chunk starting at x = 16 gets the loop range
	 * max(16, -16) = 16 to min(32, 16) = 16, which is empty, so that chunk stays fully solid.
	 */
	protected ChunkAccess fill(ChunkAccess chunk) {
		var solid = ModPortals.NON_PORTAL_SURFACE.defaultBlockState();
		LevelChunkSection[] sections = chunk.getSections();
		for (int i = 0; i < sections.length; i++) {
			sections[i] = new LevelChunkSection(new PalettedContainer(solid, Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY)),
					sections[i].getBiomes());
		}
		int startX = chunk.getPos().getMinBlockX();
		int startZ = chunk.getPos().getMinBlockZ();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = Math.max(startX, -width() / 2); x < Math.min(startX + 16, width() - width() / 2); x++) {
			for (int z = Math.max(startZ, -depth() / 2); z < Math.min(startZ + 16, depth() - depth() / 2); z++) {
				for (int y = ChamberLayout.FLOOR + 1; y <= ChamberLayout.FLOOR + height(); y++) {
					chunk.setBlockState(pos.set(x, y, z), state(x, y, z), 0);
				}
			}
		}
		// Heightmaps are rebuilt after the blocks change, so that later generation stages see the
		// carved blocks.
		Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
		return chunk;
	}

	@Override
	public void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk) {
	}

	@Override
	public void applyCarvers(
			WorldGenRegion level,
			long seed,
			RandomState random,
			BiomeManager biomes,
			StructureManager structures,
			ChunkAccess chunk) {
	}

	@Override
	public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
	}

	@Override
	public void spawnOriginalMobs(WorldGenRegion level) {
	}

	@Override
	public int getMinY() {
		// These three values give a build range from Y -64 upward, 384 blocks tall. The sea level
		// is set to the bottom of that range.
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
		// Players spawn on the first air layer, directly above the floor layer.
		return ChamberLayout.FLOOR + 1;
	}

	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types heightmap, LevelHeightAccessor level, RandomState random) {
		return level.getMaxY();
	}

	/**
	 * Array index 0 stands for level.getMinY(), so each index is shifted by that amount before
	 * asking state(). For example, with min Y -64, index 128 asks about Y 64, which is inside the
	 * chamber.
	 */
	public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
		var column = new BlockState[level.getHeight()];
		for (int y = 0; y < column.length; y++) {
			column[y] = state(x, y + level.getMinY(), z);
		}
		return new NoiseColumn(level.getMinY(), column);
	}

	@Override
	public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
		info.add("Test Chamber: " + width() + " x " + depth() + " x " + height());
	}
}
