// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen: only the members the program calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The main menu: a column of 200-pixel buttons from a quarter down the window. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        String[] keys = {"menu.singleplayer", "menu.multiplayer", "menu.options", "menu.quit"};
        for (int i = 0; i < keys.length; i++) {
            addRenderableWidget(new Button(width / 2 - 100, height / 4 + 48 + i * 24, 200, 20,
                Component.translatable(keys[i]), button -> { }, Button.DEFAULT_NARRATION));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
