// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldCreationContext: only the members the program calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** The settings a world is being created with: the registries and the chosen dimensions. */
public record WorldCreationContext(RegistryAccess.Frozen worldgenLoadContext, WorldDimensions selectedDimensions) {
    public WorldCreationContext withDimensions(DimensionsUpdater updater) {
        return new WorldCreationContext(worldgenLoadContext, updater.apply(worldgenLoadContext, selectedDimensions));
    }

    @FunctionalInterface
    public interface DimensionsUpdater {
        WorldDimensions apply(RegistryAccess.Frozen registries, WorldDimensions dimensions);
    }
}
