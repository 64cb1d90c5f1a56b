/*
 * Gathers visible funnel spans each frame and draws them late, either through FunnelGpuRenderer or
 * as a CPU-built position-colour mesh. queue rebuilds the shared QUEUED list from the world's
 * spans, and the class registers that list with ViewEffects when it loads. renderLate sorts the
 * fields from far to near and, when enhanced rendering is selected, tries the GPU path per field.
 * Any field it does not draw falls back to the CPU mesh. Field pairs a span with the animation
 * time and derives the cross-section frame and strand angles.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelSpan;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class FunnelRenderer {
    record Field(FunnelSpan span, double time) {
        /**
         * Blocks moved along the axis: ticks × speed / 20, negated when reversed; 40 ticks at
         * speed 2 gives 4.
         */
        double travel() { return time * span.speed() / 20.0 * (span.reversed() ? -1 : 1); }

        /**
         * u is X when the axis has |y| above 0.5 and Y otherwise; v is axis × u.
         */
        Vec3 u() { return Math.abs(span.axis().y) > 0.5 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0); }

        Vec3 v() { return span.axis().cross(u()); }

        Vec3 point(double z, double angle, double radius) {
            return span.start().add(span.axis().scale(z)).add(u().scale(Math.cos(angle) * radius))
                    .add(v().scale(Math.sin(angle) * radius));
        }

        /**
         * A helix turning 1.12 radians per block and shifted by travel, with strands 90° apart and
         * a 0.045-radian wobble over z and time.
         */
        double angle(double z, int strand) {
            return (span.phase() + z - travel()) * 1.12 + strand * Math.PI * 0.5 + 0.045 * Math.sin(z * 2.1 + time * 0.025 + strand);
        }

        Vec3 filament(double z, int strand, double offset) {
            // The radius oscillates between 0.953 and 0.977 of the span radius.
            return point(z, angle(z, strand) + offset, span.radius() * (0.965 + 0.012 * Math.sin(z * 1.7 + strand * 2 + time * 0.018)));
        }
    }

    /**
     * Shared by queue, renderLate and clear; queue empties it first, so it only ever holds the
     * current frame.
     */
    private static final List<Field> QUEUED = new ArrayList<>();

    static {
        ViewEffects.register(QUEUED);
    }

    static void queue(LaserRenderFrame frame) {
        QUEUED.clear();
        double time = FunnelAnimation.time(frame.world(), frame.tickDelta());
        for (FunnelSpan s : FunnelNetwork.fields(frame.world())) {
            // Skips spans under 0.01 long and spans whose bounds, grown by 128, do not contain the
            // camera.
            if (s.length() <= 0.01 || !s.bounds().inflate(128).contains(frame.camera().position())) continue;
            // The frustum test runs only when the frame has a frustum.
            if (frame.frustum() != null && !frame.frustum().isVisible(s.bounds().inflate(0.15))) continue;
            Field field = new Field(s, time);
            QUEUED.add(field);
            // Emission is added only when the setting is on and a shader pack is active.
            if (ClientSettings.get().funnelEmission && IrisCompatibility.isShaderPackInUse())
                FunnelDetailRenderer.emission(frame, field);
        }
    }

    static boolean queued() { return !QUEUED.isEmpty(); }

    static void clear() { QUEUED.clear(); }

    static void renderLate(Vec3 camera, Matrix4f view, GpuBufferSlice projection) {
        if (QUEUED.isEmpty()) return;
        // Sorting by squared distance to the bounds centre, farthest first, lets nearer
        // translucent fields blend over farther ones.
        QUEUED.sort(Comparator.<Field>comparingDouble(f -> f.span.bounds().getCenter().distanceToSqr(camera)).reversed());
        boolean enhanced = ClientSettings.get().funnelRender == ClientSettings.FunnelRender.ENHANCED;
        for (Field f : QUEUED) {
            // A false draw, such as a null cached mesh, falls through to the CPU mesh.
            if (enhanced && FunnelGpuRenderer.ready() && FunnelGpuRenderer.draw(f, camera, view, projection)) continue;
            BufferBuilder out = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_COLOR);
            draw(out, f, camera);
            RenderVersion.draw(out.build(), LaserRenderLayers.SHADER_BEAM_HALO);
        }
    }

    private static void draw(BufferBuilder out, Field f, Vec3 camera) {
        FunnelSpan s = f.span;
        Vec3 axis = s.axis();
        // Uses the same frame choice as Field, but u is pre-scaled by the radius, so the radius
        // passed to point() is a fraction such as 0.985.
        Vec3 u = Math.abs(axis.y) > 0.5 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        u = u.scale(s.radius());
        Vec3 v = axis.cross(u);
        Vec3 start = s.start().subtract(camera);
        int rgb = s.color();
        double direction = s.reversed() ? -1 : 1;
        // Equal to Field.travel().
        double phase = f.time * s.speed() / 20.0 * direction;
        // A 96-block window, wider than the GPU path's 80.
        double from = Math.max(0, s.axial(camera) - 96), to = Math.min(s.length(), s.axial(camera) + 96);
        if (to <= from) return;

        // 24 faces of faint wall at alpha 26.
        for (int face = 0; face < 24; face++) {
            double a = face * Math.PI / 12, b = (face + 1) * Math.PI / 12;
            quad(out, point(start, axis, u, v, from, a, .985), point(start, axis, u, v, to, a, .985),
                    point(start, axis, u, v, to, b, .985), point(start, axis, u, v, from, b, .985), rgb, 26);
        }

        // Three strands 120° apart, turning 1.45 radians per block in 0.16-block steps. Each
        // strand has a wide base layer at alpha 70 and a narrow pale core at alpha 200.
        for (int strand = 0; strand < 3; strand++) {
            for (double z = from; z < to; z += .16) {
                double end = Math.min(to, z + .16);
                double a = (s.phase() + z - phase) * 1.45 + strand * Math.PI * 2 / 3;
                double b = (s.phase() + end - phase) * 1.45 + strand * Math.PI * 2 / 3;
                for (int layer = 0; layer < 2; layer++) {
                    double width = layer == 0 ? .120 : .035;
                    quad(out, point(start, axis, u, v, z, a - width, .975),
                            point(start, axis, u, v, end, b - width, .975),
                            point(start, axis, u, v, end, b + width, .975),
                            point(start, axis, u, v, z, a + width, .975), layer == 0 ? rgb : pale(rgb), layer == 0 ? 70 : 200);
                }
            }
        }

        // Java's % keeps the sign, so the result is shifted into [0, 2.6): a difference of -1
        // gives -1 % 2.6 = -1, then 1.6.
        double offset = ((phase - s.phase()) % 2.6 + 2.6) % 2.6;
        // Starts on the ring position at or below from and steps 2.6 blocks, so the rings move
        // with phase.
        for (double z = Math.floor((from - offset) / 2.6) * 2.6 + offset; z < to; z += 2.6) {
            if (z < from) continue;
            ring(out, start, axis, u, v, z, Math.min(to, z + .025), .985, rgb, 90);
        }
        // A brighter ring marks the source when the range begins at 0 and the span phase is about
        // 0.
        if (from == 0 && s.phase() < 0.0001)
            ring(out, start, axis, u, v, 0, Math.min(to, 0.04), .99, pale(rgb), 155);
    }

    private static void ring(BufferBuilder out, Vec3 start, Vec3 axis, Vec3 u, Vec3 v, double z, double end,
            double radius, int rgb, int alpha) {
        // 32 faces around a thin band from z to end.
        for (int face = 0; face < 32; face++) {
            double a = face * Math.PI / 16, b = (face + 1) * Math.PI / 16;
            quad(out, point(start, axis, u, v, z, a, radius), point(start, axis, u, v, end, a, radius),
                    point(start, axis, u, v, end, b, radius), point(start, axis, u, v, z, b, radius), rgb, alpha);
        }
    }

    private static Vec3 point(Vec3 start, Vec3 axis, Vec3 u, Vec3 v, double z, double a, double r) {
        return start.add(axis.scale(z)).add(u.scale(Math.cos(a) * r)).add(v.scale(Math.sin(a) * r));
    }

    private static void quad(BufferBuilder out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, int alpha) {
        vertex(out, a, rgb, alpha); vertex(out, b, rgb, alpha); vertex(out, c, rgb, alpha); vertex(out, d, rgb, alpha);
    }

    private static void vertex(BufferBuilder out, Vec3 p, int rgb, int alpha) {
        RenderVersion.positionColorVertex(out, (float) p.x, (float) p.y, (float) p.z, rgb, alpha);
    }

    private static int pale(int rgb) {
        // Each channel becomes (c + 100) / 2 + 77, with + binding before <<; 255 gives 254 and 0
        // gives 127.
        return (((rgb >> 16) & 255) + 100) / 2 + 77 << 16 | (((rgb >> 8) & 255) + 100) / 2 + 77 << 8
                | ((rgb & 255) + 100) / 2 + 77;
    }

    private FunnelRenderer() { }
}
