/*
 * Base for browse-style screens: widgets made through its button and field factories get the paper
 * look, and browseParent skips back past nested browse screens.
 */
package net.draviria.justifylasers.client.screen;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class ChamberBrowseScreen extends ChamberScreen {
    protected ChamberBrowseScreen(Screen parent, Component title) {
        super(parent, title);
    }

    @Override
    protected ChamberButton button(int x, int y, int w, int h, Component text, int size,
                                   BooleanSupplier selected, BooleanSupplier available,
                                   Runnable run) {
        var button = super.button(x, y, w, h, text, size, selected, available, run);
        return button.paper();
    }

    @Override
    protected ChamberField field(int x, int y, int width, String value, int maxLength,
                                 boolean enabled) {
        var field = super.field(x, y, width, value, maxLength, enabled);
        return field.paper();
    }

    /**
     * Walks parent links while they are browse screens and returns the first other ancestor, or
     * null if the chain ends. For example, hub → browse A → browse B gives hub when called from B.
     */
    protected Screen browseParent() {
        Screen screen = parent;
        while (screen instanceof ChamberBrowseScreen browse) {
            screen = browse.parent;
        }
        return screen;
    }
}
