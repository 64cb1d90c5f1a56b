/*
 * Collects nearby, visible fizzler fields each frame and draws them late with a custom shader over
 * one shared unit quad. initialize registers the "fizzler" program. queue refills the shared
 * QUEUED list and sets the animation time, and under a shader pack it also writes thin emissive
 * edge strips into the frame's buffers. renderLate sorts the queue back to front and draws each
 * span by mapping the quad through a per-span matrix with size, time, lethal and clip-plane
 * uniforms. The same QUEUED list is given to ViewEffects when the class loads.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.fizzler.FizzlerSpan;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class FizzlerRenderer {

    /**
     * Identity-only key for the cached quad in GpuGeometryCache.
     */
    private static final Object MESH = new Object();
    /**
     * Null until the program is registered; renderLate draws nothing until then.
     */
    private static EffectProgram program;

    private static final List<FizzlerSpan> QUEUED = new ArrayList<>();
    private static double time;

    static {
        // Registers the list object itself, so the clears and adds made here stay visible to
        // ViewEffects.
        ViewEffects.register(QUEUED);
    }

    public static void initialize() {
        EffectProgram.register("fizzler", DefaultVertexFormat.POSITION_TEX_COLOR, value -> {
            // Dropping cached geometry when the program changes forces the quad to be uploaded
            // again on the next renderLate.
            GpuGeometryCache.clear();
            program = value;
        });
    }

    static void queue(LaserRenderFrame frame) {
        QUEUED.clear();
        // Converted to seconds, wrapping every 72000 ticks. For example, game time 72010 with
        // delta 0.5 gives (10 + 0.5) / 20 = 0.525.
        time = (frame.world().getGameTime() % 72000 + frame.tickDelta()) / 20.0F;
        for (FizzlerSpan span : FizzlerNetwork.fields(frame.world())) {
            // Skips fields whose centre is more than 192 blocks away (squared 36864).
            if (span.bounds().getCenter().distanceToSqr(frame.camera().position()) > 192.0 * 192.0) {
                continue;
            }
            // A null frustum means no culling.
            if (frame.frustum() != null && !frame.frustum().isVisible(span.bounds())) {
                continue;
            }
            QUEUED.add(span);
            if (IrisCompatibility.isShaderPackInUse()) {
                emission(frame, span);
            }
        }
    }

    static boolean queued() {
        return !QUEUED.isEmpty();
    }

    static void clear() {
        QUEUED.clear();
    }

    private FizzlerRenderer() {
    }

    static void renderLate(Vec3 camera, Matrix4f view, GpuBufferSlice projection) {
        if (program == null) {
            return;
        }
        // Returns early if the mesh cannot be built or fetched.
        GpuMesh mesh = GpuGeometryCache.get(MESH, 120L, FizzlerRenderer::upload);
        if (mesh == null) {
            return;
        }
        // Draw back to front.
        QUEUED.sort(Comparator.<FizzlerSpan>comparingDouble(
                        span -> span.bounds().getCenter().distanceToSqr(camera))
                .reversed());
        for (FizzlerSpan span : QUEUED) {
            Vec3 u = span.u();
            Vec3 v = span.axis();
            Vec3 normal = span.normal();
            Vec3 start = span.start().subtract(camera);
            // Columns map the quad's X to u, its Y to the normal and its Z to the span axis, with
            // the origin at the span start relative to the camera.
            Matrix4f model = new Matrix4f(
                    (float) u.x, (float) u.y, (float) u.z, 0.0F,
                    (float) normal.x, (float) normal.y, (float) normal.z, 0.0F,
                    (float) v.x, (float) v.y, (float) v.z, 0.0F,
                    (float) start.x, (float) start.y, (float) start.z, 1.0F);
            program.getUniform("Size").set(span.width(), (float) span.length());
            program.getUniform("Time").set(new float[]{(float) time});
            program.getUniform("Lethal").set(new float[]{span.lethal() ? 1.0F : 0.0F});
            MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
            // The view matrix is copied so that each span's multiply leaves it unchanged.
            program.draw(mesh, new Matrix4f(view).mul(model), projection);
        }
    }

    private static GpuMesh upload() {
        BufferBuilder builder = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
        // A unit square in the XZ plane at y = 0, with UV equal to position.
        float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (float[] corner : corners) {
            RenderVersion.endVertex(builder.addVertex(corner[0], 0.0F, corner[1])
                    .setUv(corner[0], corner[1])
                    .setColor(255, 255, 255, 255));
        }
        // MeshData is closed after the upload.
        try (MeshData data = builder.buildOrThrow()) {
            return GpuMesh.upload(data);
        }
    }

    private static void emission(LaserRenderFrame frame, FizzlerSpan span) {
        VertexConsumer buffer = frame.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION);
        // The colour is picked only by lethal().
        int color = span.lethal() ? 0xFF253B : 0x9AEBFF;
        Vec3 normal = span.normal();
        // Starting at 0.008 with this step places strips 0.008 inside each edge. For width 2, u is
        // 0.008, then 1.992, then 3.976, which ends the loop.
        double step = span.width() - 0.016;
        for (double u = 0.008; u < span.width(); u += step) {
            for (double v = 0.0; v < span.length(); v += 8.0) {
                // The span is split into 8-block segments, with the last one clamped. For length
                // 20 they are 0–8, 8–16 and 16–20.
                double height = Math.min(span.length(), v + 8.0);
                // Each strip is drawn on both sides, offset 0.002 along ±normal.
                for (int side : new int[]{-1, 1}) {
                    double[][] corners = {
                            {u - 0.002, v}, {u + 0.002, v},
                            {u + 0.002, height}, {u - 0.002, height}
                    };
                    for (int i = 0; i < corners.length; i++) {
                        // Corner order is reversed on the -1 side so its winding matches its
                        // flipped normal.
                        double[] corner = corners[side == 1 ? i : 3 - i];
                        Vec3 point = span.point(corner[0], corner[1])
                                .add(normal.scale(side * 0.002))
                                .subtract(frame.camera().position());
                        // Light 15728880 is the same packed value as 0xF000F0, so the strips are
                        // full-bright.
                        RenderVersion.endVertex(RenderVersion.normal(buffer.addVertex(frame.matrixStack().last().pose(),
                                        (float) point.x, (float) point.y, (float) point.z)
                                        .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, 255)
                                        .setUv(0.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY)
                                        .setLight(15728880),
                                frame.matrixStack().last().normal(),
                                (float) normal.x * side, (float) normal.y * side, (float) normal.z * side));
                    }
                }
            }
        }
    }
}
