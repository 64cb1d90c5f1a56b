/*
 * Refills a shared list each frame with funnel spans near the camera and inside the frustum, then
 * draws them after world geometry from farthest to nearest. queue must run before renderLate,
 * since renderLate only reads what queue stored. A field uses the GPU renderer when the enhanced
 * setting is on and that path succeeds; otherwise a quad mesh is built on the CPU, with a faceted
 * shell, helical strands and moving rings, and drawn in the beam halo layer. Field holds the span
 * with its sampled time and provides the basis and animation helpers.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.funnel.FunnelNetwork;
import net.draviria.justifylasers.funnel.FunnelSpan;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Queues visible Funnel fields and draws them after world geometry. */
final class FunnelRenderer {
    /**
     * The same list instance is handed to ViewEffects, so clearing or refilling it here is visible
     * there.
     */
    private static final List<Field> QUEUED = new ArrayList<>();

    static {
        ViewEffects.register(QUEUED);
    }

    private FunnelRenderer() {
    }

    static void queue(LaserRenderFrame frame) {
        QUEUED.clear();
        double time = FunnelAnimation.time(frame.world(), frame.tickDelta());
        for (FunnelSpan span : FunnelNetwork.fields(frame.world())) {
            // Skips spans shorter than 0.01 and spans whose bounds, grown by 128, do not contain
            // the camera.
            if (span.length() <= 1e-2 || !span.bounds().inflate(128).contains(frame.camera().position())) continue;
            // A null frustum treats every span as visible; the 0.15 margin keeps edge spans from
            // popping.
            if (frame.frustum() == null || frame.frustum().isVisible(span.bounds().inflate(0.15))) {
                Field field = new Field(span, time);
                QUEUED.add(field);
                if (ClientSettings.get().funnelEmission && IrisCompatibility.isShaderPackInUse())
                    FunnelDetailRenderer.emission(frame, field);
            }
        }
    }

    static boolean queued() {
        return !QUEUED.isEmpty();
    }

    static void clear() {
        QUEUED.clear();
    }

    static void renderLate(Vec3 camera, Matrix4f matrix, GpuBufferSlice projection) {
        if (QUEUED.isEmpty()) return;
        // Sorted by squared distance from each bounds centre to the camera, farthest first, so
        // translucent fields blend back to front.
        QUEUED.sort(Comparator.<Field>comparingDouble(field -> field.span.bounds().getCenter()
                .distanceToSqr(camera)).reversed());
        boolean enhanced = ClientSettings.get().funnelRender == ClientSettings.FunnelRender.ENHANCED;
        for (Field field : QUEUED) {
            // When the GPU draw returns false, the loop falls through to the CPU mesh for that
            // field.
            if (enhanced && FunnelGpuRenderer.ready() && FunnelGpuRenderer.draw(field, camera, matrix, projection))
                continue;
            BufferBuilder builder = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_COLOR);
            draw(builder, field, camera);
            RenderVersion.draw(builder.build(), LaserRenderLayers.SHADER_BEAM_HALO);
        }
    }

    private static void draw(BufferBuilder builder, Field field, Vec3 camera) {
        FunnelSpan span = field.span;
        Vec3 axis = span.axis();
        // Chooses world X for mostly vertical axes and world Y otherwise, so the cross product
        // with the axis does not vanish.
        Vec3 u = Math.abs(axis.y) > 0.5 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        u = u.scale(span.radius());
        Vec3 v = axis.cross(u);
        Vec3 start = span.start().subtract(camera);
        int color = span.color();
        double direction = span.reversed() ? -1 : 1;
        // Speed is applied per 20 time units and reversed spans turn the other way. For example,
        // time 40 with speed 2 gives a twist of 4, or -4 if reversed.
        double twist = field.time * span.speed() / 20.0 * direction;
        double first = Math.max(0, span.axial(camera) - 96);
        double last = Math.min(span.length(), span.axial(camera) + 96);
        if (last <= first) return;

        // A translucent shell of 24 facets, each 15°, at 0.985 of the radius with alpha 26.
        for (int facet = 0; facet < 24; facet++) {
            double a = facet * Math.PI / 12;
            double b = (facet + 1) * Math.PI / 12;
            quad(builder, point(start, axis, u, v, first, a, 0.985),
                    point(start, axis, u, v, last, a, 0.985), point(start, axis, u, v, last, b, 0.985),
                    point(start, axis, u, v, first, b, 0.985), color, 26);
        }

        // Three strands 120° apart, stepped every 0.16 along the window and turning 1.45 rad per
        // unit. Each step draws a wide, faint band in the base colour and then a narrow, brighter
        // band in the pale colour.
        for (int strand = 0; strand < 3; strand++) {
            for (double z = first; z < last; z += 0.16) {
                double z2 = Math.min(last, z + 0.16);
                double a = (span.phase() + z - twist) * 1.45 + strand * Math.PI * 2 / 3;
                double b = (span.phase() + z2 - twist) * 1.45 + strand * Math.PI * 2 / 3;
                for (int pass = 0; pass < 2; pass++) {
                    double width = pass == 0 ? 0.12 : 0.035;
                    quad(builder, point(start, axis, u, v, z, a - width, 0.975),
                            point(start, axis, u, v, z2, b - width, 0.975),
                            point(start, axis, u, v, z2, b + width, 0.975),
                            point(start, axis, u, v, z, a + width, 0.975),
                            pass == 0 ? color : pale(color), pass == 0 ? 70 : 200);
                }
            }
        }

        double period = 2.6;
        // The double modulo keeps the offset in [0, 2.6) even when twist minus phase is negative.
        // For example, -1 gives -1 + 2.6 = 1.6.
        double offset = (((twist - span.phase()) % period) + period) % period;
        // Starts at the last ring position at or before first, and the check below skips rings
        // that fall before the window.
        for (double z = Math.floor((first - offset) / period) * period + offset; z < last; z += period) {
            if (z >= first) ring(builder, start, axis, u, v, z, Math.min(last, z + 0.025), 0.985, color, 90);
        }
        // Adds a brighter cap ring when the window reaches a span start at phase zero.
        if (first == 0 && span.phase() < 1e-4) {
            ring(builder, start, axis, u, v, 0, Math.min(last, 0.04), 0.99, pale(color), 155);
        }
    }

    private static void ring(BufferBuilder builder, Vec3 start, Vec3 axis, Vec3 u, Vec3 v,
            double z, double z2, double radius, int color, int alpha) {
        // Each ring is a band from z to z2 made of 32 segments of 11.25°.
        for (int segment = 0; segment < 32; segment++) {
            double a = segment * Math.PI / 16;
            double b = (segment + 1) * Math.PI / 16;
            quad(builder, point(start, axis, u, v, z, a, radius), point(start, axis, u, v, z2, a, radius),
                    point(start, axis, u, v, z2, b, radius), point(start, axis, u, v, z, b, radius),
                    color, alpha);
        }
    }

    /**
     * Here r is a factor on the radius-scaled u and v, not an absolute radius.
     */
    private static Vec3 point(Vec3 start, Vec3 axis, Vec3 u, Vec3 v, double z, double a, double r) {
        return start.add(axis.scale(z)).add(u.scale(Math.cos(a) * r)).add(v.scale(Math.sin(a) * r));
    }

    private static void quad(BufferBuilder builder, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int color, int alpha) {
        vertex(builder, a, color, alpha);
        vertex(builder, b, color, alpha);
        vertex(builder, c, color, alpha);
        vertex(builder, d, color, alpha);
    }

    private static void vertex(BufferBuilder builder, Vec3 point, int color, int alpha) {
        RenderVersion.positionColorVertex(builder, (float) point.x, (float) point.y,
                (float) point.z, color, alpha);
    }

    /**
     * Each channel becomes (c + 100) / 2 + 77, so 0 maps to 127 and 255 to 254, and the top byte
     * is zero.
     */
    private static int pale(int color) {
        return ((((color >> 16) & 255) + 100) / 2 + 77) << 16
                | ((((color >> 8) & 255) + 100) / 2 + 77) << 8
                | (((color & 255) + 100) / 2 + 77);
    }

    record Field(FunnelSpan span, double time) {
        /**
         * The same quantity as twist in draw.
         */
        double travel() {
            return time * span.speed() / 20.0 * (span.reversed() ? -1 : 1);
        }

        /**
         * Returns the same reference direction as draw but unscaled, so point here takes an
         * absolute radius.
         */
        Vec3 u() {
            return Math.abs(span.axis().y) > 0.5 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        }

        Vec3 v() {
            return span.axis().cross(u());
        }

        Vec3 point(double z, double angle, double radius) {
            return span.start().add(span.axis().scale(z))
                    .add(u().scale(Math.cos(angle) * radius))
                    .add(v().scale(Math.sin(angle) * radius));
        }

        double angle(double z, int strand) {
            // Strands are 90° apart and turn 1.12 rad per unit, with a wobble of up to 0.045 rad
            // that drifts with z and time.
            return (span.phase() + z - travel()) * 1.12 + strand * Math.PI * 0.5
                    + 0.045 * Math.sin(z * 2.1 + time * 0.025 + strand);
        }

        Vec3 filament(double z, int strand, double offset) {
            // The radius varies between 0.953 and 0.977 of the span radius.
            return point(z, angle(z, strand) + offset, span.radius()
                    * (0.965 + 0.012 * Math.sin(z * 1.7 + strand * 2 + time * 0.018)));
        }
    }
}
