// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldDimensions: only the members the program calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The dimensions a new world gets; the stand-in keeps the overworld's generator (none: flat ground). */
public record WorldDimensions(ChunkGenerator overworld) {
    public WorldDimensions replaceOverworldGenerator(RegistryAccess registries, ChunkGenerator generator) {
        return new WorldDimensions(generator);
    }
}
