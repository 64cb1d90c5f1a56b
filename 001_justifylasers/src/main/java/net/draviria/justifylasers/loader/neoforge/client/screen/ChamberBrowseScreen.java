/*
 * Base for browser-style screens: the button and field factories are overridden so every widget
 * created through them gets the paper style. browseParent lets a nested browse screen leave the
 * browser in one step, skipping every ChamberBrowseScreen ancestor, e.g. from C in A→B→C it
 * returns A's parent.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class ChamberBrowseScreen extends ChamberScreen {
    protected ChamberBrowseScreen(Screen parent, Component title) {
        super(parent, title);
    }

    @Override
    protected ChamberButton button(
            int x, int y, int w, int h, Component text, int size, BooleanSupplier selected,
            BooleanSupplier available, Runnable action
    ) {
        return super.button(x, y, w, h, text, size, selected, available, action).paper();
    }

    @Override
    protected ChamberField field(int x, int y, int w, String value, int max, boolean editable) {
        return super.field(x, y, w, value, max, editable).paper();
    }

    // Walks up past nested browse screens to the first screen outside the browser.
    protected Screen browseParent() {
        // Returns the direct parent unchanged when it is not a browse screen.
        var screen = parent;
        while (screen instanceof ChamberBrowseScreen browse) {
            screen = browse.parent;
        }
        return screen;
    }
}
