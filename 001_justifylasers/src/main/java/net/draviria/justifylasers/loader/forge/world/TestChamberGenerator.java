/*
 * Concrete chamber generator that can be saved and loaded with world data. Its codec reads a
 * required biome and optional width, depth and height, then builds the generator. register() puts
 * that codec into the chunk generator registry, and noise filling runs synchronously through the
 * inherited fill().
 */
package net.draviria.justifylasers.loader.forge.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.concurrent.CompletableFuture;

import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.Platform;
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
     * The codec ranges match ChamberLayout's checks and the defaults match ChamberLayout.DEFAULT,
     * so bad sizes fail as codec errors rather than constructor exceptions; the getters read the
     * values back for encoding.
     */
    public static final MapCodec<TestChamberGenerator> CODEC = RecordCodecBuilder
            .mapCodec(i -> i.group(Biome.CODEC.fieldOf("biome").forGetter(ChamberGenerator::biome), Codec.intRange(8, 512).optionalFieldOf("width", 32).forGetter(ChamberGenerator::width), Codec.intRange(8, 512).optionalFieldOf("depth", 32).forGetter(ChamberGenerator::depth), Codec.intRange(4, 192).optionalFieldOf("height", 12).forGetter(ChamberGenerator::height)).apply(i, TestChamberGenerator::new));

    public TestChamberGenerator(Holder<Biome> biome, int width, int depth, int height) {
        super(biome, width, depth, height);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        // The chunk is filled on the calling thread and returned as an already-completed future.
        return CompletableFuture.completedFuture(fill(chunk));
    }

    public static void register() {
        Platform.register(BuiltInRegistries.CHUNK_GENERATOR, GameVersion.id("justify_portal_gun", "test_chamber"), CODEC);
    }
}
