/*
 * Makes the chamber generator available as a registered chunk-generator type that can be read from
 * and written to data. The codec reads a biome and optional sizes, builds an instance through the
 * constructor, and reads the values back through the base-class getters when saving. register()
 * must run during registry setup, before any data that names "test_chamber" is loaded.
 */
package net.draviria.justifylasers.loader.neoforge.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.concurrent.CompletableFuture;

import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class TestChamberGenerator extends ChamberGenerator {
	/**
	 * These ranges and defaults are the same limits as the ChamberLayout constructor, and the same
	 * values as ChamberLayout.DEFAULT. A bad size is therefore rejected by the codec before the
	 * constructor can throw.
	 */
	public static final MapCodec<TestChamberGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Biome.CODEC.fieldOf("biome").forGetter(ChamberGenerator::biome),
			Codec.intRange(8, 512).optionalFieldOf("width", 32).forGetter(ChamberGenerator::width),
			Codec.intRange(8, 512).optionalFieldOf("depth", 32).forGetter(ChamberGenerator::depth),
			Codec.intRange(4, 192).optionalFieldOf("height", 12).forGetter(ChamberGenerator::height)
	).apply(instance, TestChamberGenerator::new));

	public TestChamberGenerator(Holder<Biome> biome, int width, int depth, int height) {
		super(biome, width, depth, height);
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		return CODEC;
	}

	@Override
	public CompletableFuture<ChunkAccess> fillFromNoise(
			Blender blender,
			RandomState noise,
			StructureManager structures,
			ChunkAccess chunk) {
		// The chunk is filled right away on the calling thread, and a future that is already
		// complete is returned.
		return CompletableFuture.completedFuture(fill(chunk));
	}

	public static void register() {
		Platform.register(BuiltInRegistries.CHUNK_GENERATOR, GameVersion.id("justify_portal_gun", "test_chamber"), CODEC);
	}
}
