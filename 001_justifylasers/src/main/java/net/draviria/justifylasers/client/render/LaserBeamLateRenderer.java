package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The late pass over the finished frame: queued optical surfaces, fizzler and funnel fields, sun
 * shafts and beam halos. Camera-relative geometry is drawn under the view matrix.
 */
public final class LaserBeamLateRenderer {
    private record Halo(Vec3 start, Vec3 end, int rgb, double width) {}

    private static final List<Halo> HALOS = new ArrayList<>();

    static {
        ViewEffects.register(HALOS);
    }

    /** Queues a world-space beam halo for this frame's late pass. */
    static void queue(Vec3 start, Vec3 end, int rgb, double width) {
        HALOS.add(new Halo(start, end, rgb, width));
    }

    public static void render(Camera camera, PoseStack matrices, GpuBufferSlice projection) {
        Vec3 eye = camera.position();
        Matrix4f view = matrices.last().pose();
        RenderVersion.pushModelView(view);
        // The batch is closed, drawing what it holds, before the view is popped; the halo and
        // shaft queues are dropped even when drawing fails.
        try (LateEffectBatch batch = new LateEffectBatch()) {
            if (OpticalMeshRenderer.queued()) OpticalMeshRenderer.renderLate();
            if (FizzlerRenderer.queued()) FizzlerRenderer.renderLate(eye, view, projection);
            if (FunnelRenderer.queued()) FunnelRenderer.renderLate(eye, view, projection);
            SolarLightShaftRenderer.render(batch, eye);
            for (Halo halo : HALOS) halo(batch.buffer(), halo, eye);
        } finally {
            RenderVersion.popModelView();
            HALOS.clear();
            SolarLightShaftRenderer.clear();
        }
    }

    /** A camera-facing ribbon either side of the beam, brightest along it and clear at its edges. */
    private static void halo(VertexConsumer buffer, Halo halo, Vec3 eye) {
        Vec3 a = halo.start.subtract(eye), b = halo.end.subtract(eye);
        Vec3 side = b.subtract(a).cross(a.add(b));
        if (side.lengthSqr() < 1.0E-12) {
            return;
        }
        side = side.normalize().scale(halo.width * 0.1);
        for (Vec3 edge : new Vec3[]{side, side.reverse()}) {
            vertex(buffer, a, halo.rgb, 60);
            vertex(buffer, b, halo.rgb, 60);
            vertex(buffer, b.add(edge), halo.rgb, 0);
            vertex(buffer, a.add(edge), halo.rgb, 0);
        }
    }

    private static void vertex(VertexConsumer buffer, Vec3 p, int rgb, int alpha) {
        RenderVersion.endVertex(buffer.addVertex((float) p.x, (float) p.y, (float) p.z)
                .setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha));
    }

    private LaserBeamLateRenderer() {
    }
}
