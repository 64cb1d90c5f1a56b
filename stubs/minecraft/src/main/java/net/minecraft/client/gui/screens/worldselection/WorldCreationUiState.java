// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldCreationUiState: only the members the program calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * What the create-world screen has chosen: name, game mode, difficulty, commands, rules, world type and the settings
 * it gives. The world types offered are those of the presets handed in.
 */
public class WorldCreationUiState {
    private final List<WorldTypeEntry> normalPresetList;
    private final GameRules gameRules = new GameRules();
    private WorldCreationContext settings;
    private String name = "New World";
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean allowCommands;

    public WorldCreationUiState(RegistryAccess.Frozen registries, List<Holder<WorldPreset>> presets) {
        this.normalPresetList = presets.stream().map(WorldTypeEntry::new).toList();
        this.settings = new WorldCreationContext(registries,
            normalPresetList.isEmpty() ? new WorldDimensions(null) : normalPresetList.getFirst().preset().value().createWorldDimensions());
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public void updateDimensions(WorldCreationContext.DimensionsUpdater updater) {
        settings = settings.withDimensions(updater);
    }

    public List<WorldTypeEntry> getNormalPresetList() {
        return normalPresetList;
    }

    public void setWorldType(WorldTypeEntry type) {
        settings = new WorldCreationContext(settings.worldgenLoadContext(), type.preset().value().createWorldDimensions());
    }

    /** The editor of the chosen world type; the stand-in's world types have none. */
    public PresetEditor getPresetEditor() {
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SelectedGameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(SelectedGameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public void setAllowCommands(boolean allowCommands) {
        this.allowCommands = allowCommands;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public record WorldTypeEntry(Holder<WorldPreset> preset) {
    }

    public enum SelectedGameMode {
        SURVIVAL,
        HARDCORE,
        CREATIVE,
        DEBUG
    }
}
