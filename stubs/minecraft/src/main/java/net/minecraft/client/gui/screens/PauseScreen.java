// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen: only the members the program calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The in-game menu: back to the game, options, and leaving the level for the title screen. */
public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 102, y = height / 4 + 8;
        addRenderableWidget(new Button(x, y + 24, 204, 20, Component.translatable("menu.returnToGame"),
            button -> onClose(), Button.DEFAULT_NARRATION));
        addRenderableWidget(new Button(x, y + 96, 204, 20, Component.translatable("menu.options"),
            button -> { }, Button.DEFAULT_NARRATION));
        addRenderableWidget(new Button(x, y + 120, 204, 20, Component.translatable("menu.returnToMenu"),
            button -> minecraft.disconnect(new TitleScreen(), false), Button.DEFAULT_NARRATION));
    }
}
