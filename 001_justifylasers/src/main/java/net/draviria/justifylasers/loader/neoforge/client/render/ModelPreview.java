/*
 * Captures a model's draws into a snapshot and queues them as a picture-in-picture GUI element
 * clipped to a screen rectangle. draw works out the visible bounds, builds a local pose, records
 * the render callback through ModelDrawSource.capture, and hands the resulting State to the GUI
 * render state.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/** Model preview retained via the vanilla PiP mechanism. */
public final class ModelPreview {

    public record State(ModelDrawSource.Snapshot geometry, int x0, int y0, int x1, int y1, Matrix3x2fc pose,
                        ScreenRectangle scissorArea, ScreenRectangle bounds) implements PictureInPictureRenderState {

        @Override
        public float scale() {
            // Geometry is kept at scale 1.
            return 1;
        }
    }

    public static void draw(GuiGraphicsExtractor gui, int x0, int y0, int x1, int y1, float anchorX, float anchorY,
                            BiConsumer<PoseStack, ModelDrawSource> render) {
        // An empty or inverted rectangle draws nothing.
        if (x1 <= x0 || y1 <= y0)
            return;
        var pose = new Matrix3x2f(gui.pose());
        var scissor = gui.scissorStack.peek();
        // Bounds take the rectangle through the current GUI pose and clip it to any scissor; a
        // null result means it is entirely hidden.
        var bounds = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose);
        if (scissor != null)
            bounds = bounds.intersection(scissor);
        if (bounds == null)
            return;

        var item = new PoseStack();
        // Offsets the anchor from the rectangle's centre: with x0 0, x1 100 and anchorX 30, x
        // moves by -20.
        item.translate(anchorX - (x0 + x1) * 0.5F, anchorY - (y0 + y1) * 0.5F, 0);
        item.scale(1, 1, -1);
        // Captured without a crumbling overlay, so prepared meshes recorded by cached are allowed
        // in.
        var geometry = ModelDrawSource.capture(source -> render.accept(item, source));
        gui.guiRenderState.addPicturesInPictureState(new State(geometry, x0, y0, x1, y1, pose, scissor, bounds));
    }

    private ModelPreview() {}
}
