/*
 * Collects the funnel spans near the camera each frame and draws them translucently. queue
 * rebuilds the static QUEUED list from FunnelNetwork, and renderLate draws whatever the latest
 * queue call accepted until clear empties it. renderLate sorts the fields from far to near. It
 * tries FunnelGpuRenderer for each one when ENHANCED is chosen, and otherwise draws the shell,
 * strands and rings as coloured quads on the CPU. Field carries a span and the frame time and
 * supplies helical geometry helpers.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.forge.funnel.FunnelSpan;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class FunnelRenderer {
    /**
     * Geometry of one span at one moment; time comes from FunnelAnimation.time and travel turns it
     * into a distance along the axis.
     */
    record Field(FunnelSpan span, double time) {
        double travel() {
            // Scroll distance is time / 20 times speed, negated for reversed spans; time 40 at
            // speed 3 gives 6.
            return time * span.speed() / 20.0 * (span.reversed() ? -1 : 1);
        }

        Vec3 u() {
            // For a unit axis this picks a vector that is never parallel to it: X when the axis is
            // mostly vertical, otherwise Y. The cross product in v is therefore never zero.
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
            // Strands a quarter turn apart twist at 1.12 radians per unit, scroll with travel, and
            // wobble by up to 0.045 radians.
            return (span.phase() + z - travel()) * 1.12
                + strand * Math.PI * 0.5
                + 0.045 * Math.sin(z * 2.1 + time * 0.025 + strand);
        }

        Vec3 filament(double z, int strand, double offset) {
            // The radius stays between 0.953 and 0.977 of the span radius.
            return point(z, angle(z, strand) + offset,
                span.radius() * (0.965 + 0.012 * Math.sin(z * 1.7 + strand * 2 + time * 0.018)));
        }
    }

    /**
     * Refilled by each queue call and read by renderLate.
     */
    private static final List<Field> QUEUED = new ArrayList<>();

    static void queue(LaserRenderFrame frame) {
        QUEUED.clear();
        double time = FunnelAnimation.time(frame.world(), frame.tickDelta());
        for (FunnelSpan s : FunnelNetwork.fields(frame.world())) {
            // Skips spans of near-zero length and any span whose bounds, grown by 128, do not
            // contain the camera.
            if (s.length() <= 0.01 || !s.bounds().inflate(128).contains(frame.camera().getPosition())) {
                continue;
            }
            // The frustum may be null, in which case no culling happens here.
            if (frame.frustum() != null && !frame.frustum().isVisible(s.bounds().inflate(0.15))) {
                continue;
            }
            Field field = new Field(s, time);
            QUEUED.add(field);
            // Emission is queued only when the setting is on and an Iris shader pack is active.
            if (ClientSettings.get().funnelEmission && IrisCompatibility.isShaderPackInUse()) {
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

    static void renderLate(Vec3 camera, Matrix4f view, Matrix4f projection) {
        if (QUEUED.isEmpty()) {
            return;
        }
        // Sorted farthest first by bounds centre, so nearer translucent funnels blend over farther
        // ones.
        QUEUED.sort(Comparator.<Field>comparingDouble((f) -> f.span().bounds()
            .getCenter().distanceToSqr(camera)).reversed());
        boolean enhanced = ClientSettings.get().funnelRender
            == ClientSettings.FunnelRender.ENHANCED;
        for (Field f : QUEUED) {
            // The GPU draw is tried first, and a false return drops through to the CPU mesh.
            if (enhanced && FunnelGpuRenderer.ready()
                && FunnelGpuRenderer.draw(f, camera, view, projection)) {
                continue;
            }
            BufferBuilder out = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_COLOR);
            draw(out, f, camera);
            MeshData built = out.build();
            // build returns null when no vertices were added, as when draw returned early on an
            // empty window.
            if (built != null) {
                BufferUploader.drawWithShader(built);
            }
        }
    }

    /**
     * Emits, in camera-relative coordinates, a faint shell, three two-layer strands and moving
     * rings. It covers only the part of the span within 96 units of the camera along the axis.
     */
    private static void draw(BufferBuilder out, Field f, Vec3 camera) {
        FunnelSpan s = f.span;
        Vec3 axis = s.axis();
        Vec3 u = Math.abs(axis.y) > 0.5 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // Scaling u here gives v the same length when the axis is perpendicular to u, so point can
        // take radius factors such as 0.985 directly.
        u = u.scale(s.radius());
        Vec3 v = axis.cross(u);
        Vec3 start = s.start().subtract(camera);
        int rgb = s.color();
        double direction = s.reversed() ? -1 : 1;
        // The same scroll distance as Field.travel.
        double phase = f.time * s.speed() / 20.0 * direction;
        double from = Math.max(0, s.axial(camera) - 96.0);
        double to = Math.min(s.length(), s.axial(camera) + 96.0);
        if (to <= from) {
            return;
        }

        for (int face = 0; face < 24; face++) {
            double a = face * Math.PI / 12.0;
            double b = (face + 1) * Math.PI / 12.0;
            quad(out,
                point(start, axis, u, v, from, a, 0.985),
                point(start, axis, u, v, to, a, 0.985),
                point(start, axis, u, v, to, b, 0.985),
                point(start, axis, u, v, from, b, 0.985),
                rgb, 26);
        }
        for (int strand = 0; strand < 3; strand++) {
            // Steps of 0.16 units; the last step is cut short at to.
            for (double z = from; z < to; z += 0.16) {
                double end = Math.min(to, z + 0.16);
                // Strands are a third of a turn apart and twist at 1.45 radians per unit.
                double a = (s.phase() + z - phase) * 1.45 + strand * Math.PI * 2.0 / 3.0;
                double b = (s.phase() + end - phase) * 1.45 + strand * Math.PI * 2.0 / 3.0;
                for (int layer = 0; layer < 2; layer++) {
                    // Layer 0 is a wide, faint band in the beam colour; layer 1 is a narrow,
                    // brighter core in the pale colour.
                    double width = layer == 0 ? 0.12 : 0.035;
                    quad(out,
                        point(start, axis, u, v, z, a - width, 0.975),
                        point(start, axis, u, v, end, b - width, 0.975),
                        point(start, axis, u, v, end, b + width, 0.975),
                        point(start, axis, u, v, z, a + width, 0.975),
                        layer == 0 ? rgb : pale(rgb), layer == 0 ? 70 : 200);
                }
            }
        }
        // A positive remainder in [0, 2.6) even when the difference is negative; -1 gives 1.6.
        double offset = ((phase - s.phase()) % 2.6 + 2.6) % 2.6;
        // Starts at the last ring position at or before from. With from 10 and offset 1.6 it
        // starts at 9.4, which the check below skips, and the next ring is at 12.0.
        for (double z = Math.floor((from - offset) / 2.6) * 2.6 + offset;
             z < to; z += 2.6) {
            if (z >= from) {
                ring(out, start, axis, u, v, z, Math.min(to, z + 0.025), 0.985, rgb, 90);
            }
        }
        // from is exactly 0 only when Math.max clamps it, that is, when the window reaches the
        // span start.
        if (from == 0 && s.phase() < 0.0001) {
            ring(out, start, axis, u, v, 0, Math.min(to, 0.04), 0.99, pale(rgb), 155);
        }
    }

    /**
     * A thin band between z and end, with one face per 11.25 degrees.
     */
    private static void ring(BufferBuilder out, Vec3 start, Vec3 axis, Vec3 u, Vec3 v,
                             double z, double end, double radius, int rgb, int alpha) {
        for (int face = 0; face < 32; face++) {
            double a = face * Math.PI / 16.0;
            double b = (face + 1) * Math.PI / 16.0;
            quad(out, point(start, axis, u, v, z, a, radius),
                point(start, axis, u, v, end, a, radius),
                point(start, axis, u, v, end, b, radius),
                point(start, axis, u, v, z, b, radius), rgb, alpha);
        }
    }

    private static Vec3 point(Vec3 start, Vec3 axis, Vec3 u, Vec3 v,
                              double z, double a, double r) {
        return start.add(axis.scale(z)).add(u.scale(Math.cos(a) * r))
            .add(v.scale(Math.sin(a) * r));
    }

    private static void quad(BufferBuilder out, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int rgb, int alpha) {
        vertex(out, a, rgb, alpha);
        vertex(out, b, rgb, alpha);
        vertex(out, c, rgb, alpha);
        vertex(out, d, rgb, alpha);
    }

    private static void vertex(BufferBuilder out, Vec3 p, int rgb, int alpha) {
        RenderVersion.positionColorVertex(out, (float) p.x, (float) p.y, (float) p.z, rgb, alpha);
    }

    /**
     * Moves each channel halfway toward 100 and adds 77, which maps 0 to 255 onto 127 to 254, so
     * no channel spills into the next. Addition binds tighter than the shifts.
     */
    private static int pale(int rgb) {
        return (((rgb >> 16) & 255) + 100) / 2 + 77 << 16
            | (((rgb >> 8) & 255) + 100) / 2 + 77 << 8
            | ((rgb & 255) + 100) / 2 + 77;
    }

    private FunnelRenderer() {
    }
}
