// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: only the members the program calls.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Opens worlds of the saves folder in the integrated server. The stand-in keeps no world settings on disk: a saved
 * world opens with no generator (flat ground) in survival, named after its folder.
 */
public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /** Opens the world in the named folder; if there is none or it cannot be opened, onCancel runs instead. */
    public void openWorld(String levelId, Runnable onCancel) {
        if (!Files.isDirectory(levelSource.getBaseDir().resolve(levelId))) {
            onCancel.run();
            return;
        }
        try {
            minecraft.doWorldLoad(levelSource.validateAndCreateAccess(levelId), levelId, GameType.SURVIVAL, null);
        } catch (IOException failure) {
            onCancel.run();
        }
    }

    /** Creates a world in a new folder named after it (with a number added if that folder is taken), and loads it. */
    void createFreshLevel(String name, WorldCreationUiState.SelectedGameMode gameMode, ChunkGenerator generator) {
        String base = name.replaceAll("[^A-Za-z0-9 _-]", "_").strip();
        if (base.isEmpty()) base = "World";
        String levelId = base;
        for (int i = 1; Files.exists(levelSource.getBaseDir().resolve(levelId)); i++) levelId = base + " (" + i + ")";
        GameType type = gameMode == WorldCreationUiState.SelectedGameMode.CREATIVE ? GameType.CREATIVE : GameType.SURVIVAL;
        try {
            minecraft.doWorldLoad(levelSource.validateAndCreateAccess(levelId), name, type, generator);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot create world " + levelId, failure);
        }
    }
}
