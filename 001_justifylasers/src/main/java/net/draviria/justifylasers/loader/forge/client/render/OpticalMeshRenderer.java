/*
 * Defers translucent mesh materials so they can be drawn late and sorted far to near. queue()
 * saves a copy of the current pose, the model-view matrix and a squared camera distance.
 * renderLate() sorts the queue, draws each surface through a fresh Buffers with one optical_mesh
 * layer per texture, then empties the queue. The class extends RenderType only to reach its
 * protected state shards; the queue, layer cache, shader and drawing flag are unsynchronised
 * static state shared by every caller.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

final class OpticalMeshRenderer extends RenderType {
    private record Surface(ItemStack stack, PoseStack matrices, Matrix4f view, int light,
                           int overlay, ItemMeshRig.Pose pose, float distance) {
    }

    private static final List<Surface> QUEUED = new ArrayList<>();
    private static final Map<ResourceLocation, RenderType> LAYERS = new HashMap<>();
    /**
     * Null until the shader registration callback runs; while it is null, renderLate discards the
     * queue without drawing.
     */
    private static ShaderInstance program;
    /**
     * True only while renderLate's draw loop runs, including while it unwinds through finally.
     */
    private static boolean drawing;

    static void initialize() {
        ClientPlatform.registerShader("optical_mesh", DefaultVertexFormat.NEW_ENTITY,
                shader -> {
                    // Each shader load replaces the program and empties both the queue and the
                    // cached layers.
                    program = shader;
                    clear();
                    LAYERS.clear();
                });
    }

    static boolean drawing() {
        return drawing;
    }

    static boolean queued() {
        return !QUEUED.isEmpty();
    }

    static void clear() {
        QUEUED.clear();
    }

    static void queue(ItemStack stack, PoseStack matrices, int light, int overlay,
                      ItemMeshRig.Pose pose) {
        // Nothing is queued during an Iris shadow pass, and surfaces beyond 512 are dropped
        // silently until the queue is cleared.
        if (IrisCompatibility.isRenderingShadowPass() || QUEUED.size() >= 512) return;
        // Only the top pose and normal matrices are copied, so the caller may pop or reuse its
        // stack right after this returns.
        var copy = new PoseStack();
        copy.last().pose().set(matrices.last().pose());
        copy.last().normal().set(matrices.last().normal());
        var origin = copy.last().pose();
        // The distance is the squared length of the pose's translation, which is the mesh origin
        // relative to the camera. For example, a translation of (3, 4, 0) gives 25.
        float distance = origin.m30() * origin.m30() + origin.m31() * origin.m31()
                + origin.m32() * origin.m32();
        // The model-view matrix is captured as well, because renderLate runs later under a
        // different one and pushes this one back for each surface.
        QUEUED.add(new Surface(stack, copy, new Matrix4f(RenderSystem.getModelViewMatrix()),
                light, overlay, pose, distance));
    }

    static RenderType layer(ResourceLocation texture) {
        // One translucent layer per texture, cached until the shader is reloaded.
        return LAYERS.computeIfAbsent(texture, id -> RenderType.create(
                "justify_optical_mesh", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 2048, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> program))
                        .setTextureState(new RenderStateShard.TextureStateShard(id, true, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setCullState(CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false)));
    }

    static void renderLate() {
        if (program == null) {
            clear();
            return;
        }
        // Draw queued surfaces back to front by squared distance from the camera.
        QUEUED.sort(Comparator.comparingDouble(Surface::distance).reversed());
        var previousShader = RenderSystem.getShader();
        // The previous shader and colour are saved so the finally block can restore them.
        float[] previousColor = RenderSystem.getShaderColor().clone();
        try {
            drawing = true;
            RenderSystem.setShaderColor(1, 1, 1, 1);
            for (var surface : QUEUED) {
                RenderVersion.pushModelView(surface.view());
                // Each surface gets its own Buffers; closing it draws whatever layer was still
                // open.
                try (var buffers = new Buffers()) {
                    ResourceItemMeshes.render(surface.stack(), surface.matrices(), buffers,
                            surface.light(), surface.overlay(), surface.pose(), -1,
                            ResourceItemMeshes.MaterialPass.TRANSLUCENT);
                } finally {
                    RenderVersion.popModelView();
                }
            }
        } finally {
            drawing = false;
            // The queue is emptied even if drawing throws, so a failure cannot replay surfaces on
            // the next frame.
            clear();
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.setShaderColor(previousColor[0], previousColor[1],
                    previousColor[2], previousColor[3]);
        }
    }

    /**
     * Collects vertices for one layer at a time. Asking for a different layer first draws the open
     * one, so consecutive requests for the same layer share one draw call.
     */
    private static final class Buffers implements MultiBufferSource, AutoCloseable {
        private RenderType layer;
        private BufferBuilder buffer;

        @Override public VertexConsumer getBuffer(RenderType next) {
            if (next != layer) {
                close();
                layer = next;
                buffer = RenderVersion.beginQuads(DefaultVertexFormat.NEW_ENTITY);
            }
            return buffer;
        }

        @Override public void close() {
            if (buffer == null) return;
            MeshData built = buffer.build();
            buffer = null;
            // A null build result means nothing is drawn. The layer's render state is cleared even
            // if the draw throws.
            if (built != null) {
                layer.setupRenderState();
                try {
                    BufferUploader.drawWithShader(built);
                } finally {
                    layer.clearRenderState();
                }
            }
            layer = null;
        }
    }

    /**
     * Never called; the constructor exists only to satisfy RenderType.
     */
    private OpticalMeshRenderer() {
        super("unused", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                0, false, false, () -> {}, () -> {});
    }
}
