// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset: only the members the program calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

/** A world type offered when creating a world, with the dimensions it makes. */
public record WorldPreset(WorldDimensions dimensions) {
    public WorldDimensions createWorldDimensions() {
        return dimensions;
    }
}
