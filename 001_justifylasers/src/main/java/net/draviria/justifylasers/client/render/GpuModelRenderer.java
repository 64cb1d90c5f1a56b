package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.AABB;

/**
 * The resident-model path: a batch recorded once (identity pose, white, full bright) would stay
 * on the GPU and be drawn with the real pose, light and tint. This host keeps no resident models,
 * so every draw declines and the caller emits the batch through its vertex consumer.
 */
public final class GpuModelRenderer {
    /** Loads the class at a chosen time and registers the optical mesh program. */
    public static void initialize() {
        OpticalMeshRenderer.initialize();
    }

    static boolean draw(Object key, int vertices, Consumer<VertexConsumer> emit, PoseStack matrices,
                        RenderType layer, int light, int overlay, int rgb, boolean cutout, boolean unlit,
                        boolean triangles) {
        return draw(key, vertices, emit, matrices, layer, light, overlay, rgb, cutout, unlit, triangles,
                null);
    }

    static boolean draw(Object key, int vertices, Consumer<VertexConsumer> emit, PoseStack matrices,
                        RenderType layer, int light, int overlay, int rgb, boolean cutout, boolean unlit,
                        boolean triangles, RenderPipeline program) {
        return draw(key, vertices, emit, matrices, layer, light, overlay, rgb, cutout, unlit, triangles,
                program, null, null, null);
    }

    /** A skinned batch also carries its skin mesh, the rig pose and the clip box. */
    static boolean draw(Object key, int vertices, Consumer<VertexConsumer> emit, PoseStack matrices,
                        RenderType layer, int light, int overlay, int rgb, boolean cutout, boolean unlit,
                        boolean triangles, RenderPipeline program, GpuSkinning.Mesh skinned,
                        ItemMeshRig.Pose pose, AABB clipBox) {
        return false;
    }

    /** Forgets a batch whose owner is gone; with nothing resident there is nothing to free. */
    static void release(Object key) {
    }

    private GpuModelRenderer() {
    }
}
