/*
 * Makes the chamber generator savable and loadable. Its codec reads a required biome plus optional
 * width, depth and height, and the constructor passes these to ChamberGenerator. Chunks are filled
 * synchronously through the inherited fill, and register publishes the codec under its generator
 * id.
 */
package net.draviria.justifylasers.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.concurrent.CompletableFuture;

import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.Platform;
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
     * Missing sizes default to 32, 32 and 12 from ChamberLayout.DEFAULT. Because the ranges match
     * the layout's check, out-of-range values fail as codec errors rather than as exceptions. The
     * field order must match the constructor's parameter order, since apply passes the fields
     * positionally.
     */
    public static final MapCodec<TestChamberGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
        .group(
            Biome.CODEC.fieldOf("biome").forGetter(TestChamberGenerator::biome),
            Codec.intRange(8, 512).optionalFieldOf("width", ChamberLayout.DEFAULT.width()).forGetter(TestChamberGenerator::width),
            Codec.intRange(8, 512).optionalFieldOf("depth", ChamberLayout.DEFAULT.depth()).forGetter(TestChamberGenerator::depth),
            Codec.intRange(4, 192).optionalFieldOf("height", ChamberLayout.DEFAULT.height()).forGetter(TestChamberGenerator::height)
        )
        .apply(instance, TestChamberGenerator::new)
    );

    public TestChamberGenerator(Holder<Biome> biome, int width, int depth, int height) {
        super(biome, width, depth, height);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(final Blender blender, final RandomState random, final StructureManager structureManager, final ChunkAccess chunk) {
        // The whole chunk is filled on the calling thread, so the returned future is already
        // complete.
        return CompletableFuture.completedFuture(fill(chunk));
    }

    public static void register() {
        // The codec is stored in the chunk generator registry under this id. That has to happen
        // before any generator of this type is decoded, because the codec is looked up by its id.
        Platform.register(
            BuiltInRegistries.CHUNK_GENERATOR,
            GameVersion.id("justify_portal_gun", "test_chamber"),
            CODEC
        );
    }
}
