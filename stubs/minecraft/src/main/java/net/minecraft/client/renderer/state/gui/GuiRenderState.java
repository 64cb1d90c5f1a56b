// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiRenderState: collects the picture-in-picture states of a frame.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    private final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        picturesInPicture.add(state);
    }

    public List<PictureInPictureRenderState> picturesInPicture() {
        return picturesInPicture;
    }
}
