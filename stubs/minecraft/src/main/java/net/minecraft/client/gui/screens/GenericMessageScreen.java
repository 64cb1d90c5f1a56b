// Stand-in for Minecraft's net.minecraft.client.gui.screens.GenericMessageScreen: only the members the program calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** A screen that only shows a message, such as while a world saves. */
public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(Component message) {
        super(message);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
