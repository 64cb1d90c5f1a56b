// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiRenderState: collects what a GUI frame draws.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** A GUI frame's textured rectangles, items and picture-in-picture states, in the order submitted; reset for each frame. */
public class GuiRenderState {
    private final List<BlitRenderState> guiElements = new ArrayList<>();
    private final List<GuiItemRenderState> items = new ArrayList<>();
    private final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

    public void submitGuiElement(BlitRenderState state) {
        guiElements.add(state);
    }

    public List<BlitRenderState> guiElements() {
        return guiElements;
    }

    public void submitItem(GuiItemRenderState state) {
        items.add(state);
    }

    public void forEachItem(Consumer<GuiItemRenderState> action) {
        items.forEach(action);
    }

    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        picturesInPicture.add(state);
    }

    public List<PictureInPictureRenderState> picturesInPicture() {
        return picturesInPicture;
    }

    public void reset() {
        guiElements.clear();
        items.clear();
        picturesInPicture.clear();
    }
}
