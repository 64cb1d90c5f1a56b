// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen: only the members the program calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;

/** Chooses a new world's settings (a name field, then create or cancel) and creates the world. */
public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;
    private final Runnable onClose;

    private CreateWorldScreen(WorldCreationUiState uiState, Runnable onClose) {
        super(Component.translatable("selectWorld.create"));
        this.uiState = uiState;
        this.onClose = onClose;
    }

    /** Opens the screen with default settings; onClose runs if it is cancelled. */
    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        RegistryAccess.Frozen registries = new RegistryAccess.ImmutableRegistryAccess(List.of());
        minecraft.gui.setScreen(new CreateWorldScreen(new WorldCreationUiState(registries, List.of()), onClose));
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    protected void init() {
        EditBox name = new EditBox(font, width / 2 - 104, 60, 208, 20, Component.translatable("selectWorld.enterName"));
        name.setValue(uiState.getName());
        name.setResponder(uiState::setName);
        addRenderableWidget(name);
        addRenderableWidget(new Button(width / 2 - 155, height - 28, 150, 20, Component.translatable("selectWorld.create"),
            button -> onCreate(), Button.DEFAULT_NARRATION));
        addRenderableWidget(new Button(width / 2 + 5, height - 28, 150, 20, Component.translatable("gui.cancel"),
            button -> onClose(), Button.DEFAULT_NARRATION));
    }

    /** Creates the world in a new folder of the saves, named after the world, and loads it. */
    private void onCreate() {
        minecraft.createWorldOpenFlows().createFreshLevel(uiState.getName(), uiState.getGameMode(),
            uiState.getSettings().selectedDimensions().overworld());
    }

    @Override
    public void onClose() {
        onClose.run();
    }
}
