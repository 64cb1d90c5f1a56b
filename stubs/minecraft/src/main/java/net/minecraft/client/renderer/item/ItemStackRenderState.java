// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState: the layers an item model resolved for one draw.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;

public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private final List<LayerRenderState> layers = new ArrayList<>();
    private final List<Object> modelIdentity = new ArrayList<>();
    private boolean animated;

    public void clear() {
        layers.clear();
        modelIdentity.clear();
        animated = false;
    }

    public void appendModelIdentityElement(Object element) {
        modelIdentity.add(element);
    }

    public void setAnimated() {
        animated = true;
    }

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        layers.add(layer);
        return layer;
    }

    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, int overlay, int outline) {
        for (LayerRenderState layer : layers) layer.submit(pose, nodes, light, overlay, outline);
    }

    public enum FoilType {
        NONE,
        STANDARD,
        SPECIAL
    }

    public final class LayerRenderState {
        private final Matrix4f localTransform = new Matrix4f();
        private ItemTransform transform = ItemTransform.NO_TRANSFORM;
        private Supplier<Vector3fc[]> extents = () -> new Vector3fc[0];
        private SpecialModelRenderer<Object> specialRenderer;
        private Object argument;

        public void setExtents(Supplier<Vector3fc[]> extents) {
            this.extents = extents;
        }

        public void setLocalTransform(Matrix4fc transform) {
            localTransform.set(transform);
        }

        public void setItemTransform(ItemTransform transform) {
            this.transform = transform;
        }

        @SuppressWarnings("unchecked")
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument) {
            this.specialRenderer = (SpecialModelRenderer<Object>) renderer;
            this.argument = argument;
        }

        void submit(PoseStack pose, SubmitNodeCollector nodes, int light, int overlay, int outline) {
            pose.pushPose();
            transform.apply(displayContext.leftHand(), pose);
            pose.mulPose(localTransform);
            pose.translate(-0.5F, -0.5F, -0.5F);
            // A layer here draws only its special renderer, with glint off and tint -1, and drops
            // the outline argument; Minecraft's item layers also draw their baked quads.
            if (specialRenderer != null) specialRenderer.submit(argument, pose, nodes, light, overlay, false, -1);
            pose.popPose();
        }
    }
}
