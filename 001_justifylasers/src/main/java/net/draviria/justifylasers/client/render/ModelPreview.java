package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * Draws a captured model into a GUI rectangle as a picture-in-picture
 * element.
 */
public final class ModelPreview {

    private ModelPreview() {}

    public record State(
        ModelDrawSource.Snapshot geometry, int x0, int y0, int x1, int y1,
        Matrix3x2fc pose, ScreenRectangle scissorArea, ScreenRectangle bounds)
        implements PictureInPictureRenderState {
        @Override
        public float scale() {
            return 1.0f;
        }
    }

    /**
     * Draws the model into the rectangle (x0, y0)-(x1, y1), offset by
     * the anchor (cx, cy) relative to the rectangle's centre.
     */
    public static void draw(GuiGraphicsExtractor gui, int x0, int y0, int x1, int y1,
                            float cx, float cy,
                            BiConsumer<PoseStack, ModelDrawSource> render) {
        // An empty or inverted rectangle draws nothing.
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        // Copied so later changes to the GUI pose don't alter the queued state.
        Matrix3x2f transform = new Matrix3x2f(gui.pose());
        ScreenRectangle scissor = gui.scissorStack.peek();
        // Bounds are the viewport, clamped to the current scissor.
        ScreenRectangle bounds = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0)
            .transformMaxBounds(transform);
        if (scissor != null) {
            bounds = bounds.intersection(scissor);
        }
        // A null result means the rectangle lies entirely outside the scissor, so nothing is
        // queued.
        if (bounds == null) {
            return;
        }
        PoseStack pose = new PoseStack();
        // Centres the rectangle on the origin, then shifts by the anchor. For example, x0=10,
        // x1=50 and cx=35 give an x shift of 5.
        pose.translate(cx - (x0 + x1) * 0.5f, cy - (y0 + y1) * 0.5f, 0f);
        // mirror along z
        pose.scale(1f, 1f, -1f);
        // This is captured without a crumbling overlay, so cached meshes can be recorded.
        ModelDrawSource.Snapshot geometry = ModelDrawSource.capture(source -> render.accept(pose, source));
        gui.guiRenderState.addPicturesInPictureState(
            new State(geometry, x0, y0, x1, y1, transform, scissor, bounds));
    }
}
