// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: biomes are registry entries named by id.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public final class Biome {
    /** A biome holder written as its id and read back from the biome registry of the ops' registries. */
    public static final Codec<Holder<Biome>> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<Biome> input) {
            return input.unwrapKey().map(key -> DataResult.success(ops.createString(key.identifier().toString())))
                    .orElseGet(() -> DataResult.error(() -> "Biome has no id: " + input));
        }

        @Override
        public <T> DataResult<Holder<Biome>> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(text -> {
                Identifier id = Identifier.tryParse(text);
                if (id == null) return DataResult.error(() -> "Not an id: " + text);
                // The game's biome codec also accepts an inline biome definition, even without
                // registries; this stub reads only an id, and fails without RegistryOps.
                if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "No registries to find biome " + id);
                return registryOps.lookup().lookup(Registries.BIOME)
                        .flatMap(biomes -> biomes.get(ResourceKey.create(Registries.BIOME, id)))
                        .<DataResult<Holder<Biome>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown biome " + id));
            });
        }
    };
}
