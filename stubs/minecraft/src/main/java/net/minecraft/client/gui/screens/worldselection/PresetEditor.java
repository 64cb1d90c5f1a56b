// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.PresetEditor: only the members the program calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

/** Makes the screen that customises a world type. */
@FunctionalInterface
public interface PresetEditor {
    Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext settings);
}
