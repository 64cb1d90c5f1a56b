/*
 * Shared base for browse screens: every button and field built through it is switched to the paper
 * look, and browseParent finds the screen to return to outside the browse stack.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Base for browse screens whose buttons and fields use the paper style. */
abstract class ChamberBrowseScreen extends ChamberScreen {
    protected ChamberBrowseScreen(Screen parent, Component title) { super(parent, title); }

    @Override protected ChamberButton button(int x, int y, int width, int height, Component label, int textSize, BooleanSupplier enter, BooleanSupplier enabled, Runnable action) {
        return super.button(x, y, width, height, label, textSize, enter, enabled, action).paper();
    }

    @Override protected ChamberField field(int x, int y, int width, String value, int max, boolean enabled) {
        return super.field(x, y, width, value, max, enabled).paper();
    }

    /**
     * Follows parent links through any run of browse screens and returns the first screen that is
     * not a browse screen, or null if the chain ends in null.
     */
    protected Screen browseParent() {
        Screen value = parent;
        while (value instanceof ChamberBrowseScreen browse) value = browse.parent;
        return value;
    }
}
