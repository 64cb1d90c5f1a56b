/*
 * Splits a light bridge span into pieces that pass through portals. Each round clips the current
 * span against the world and finds the nearest ready portal that the span enters head-on with
 * enough of its width inside the aperture. It then cuts the span there and continues with a new
 * span starting at the mapped exit point. Pieces are returned in travel order as an immutable
 * list.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.bridge.BridgeProjection;
import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeSpan;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Re-projects a light bridge span through the portal apertures it enters. */
public final class PortalBridgeRouting {
    public static List<LightBridgeSpan> route(Level world, LightBridgeSpan source) {
        var out = new ArrayList<LightBridgeSpan>();
        var current = source;
        // Capped at 16 remaps; on the last round the span ends at its clip length even if it meets
        // a portal, which bounds loops between facing portals.
        for (int remap = 0; remap <= 16; remap++) {
            double brush = LightBridgeNetwork.clip(world, current);
            double bestT = Double.POSITIVE_INFINITY;
            PortalNetwork.Link bestLink = null;
            Vec3 axis = Vec3.atLowerCornerOf(current.facing().getUnitVec3i());
            Vec3 rayOrigin = current.point(0, 0, 0.5);
            Vec3 chord = current.point(1, 0, 0.5).subtract(rayOrigin);
            for (var link : PortalNetwork.links(world)) {
                // Only entry faces whose normal is within about 2.6 degrees of directly opposing
                // the bridge axis are considered.
                if (!PortalNetwork.ready(world, link)
                        || axis.dot(link.entry().normal()) > -0.999) continue;
                // Because the axis is nearly opposite the normal, the plane distance equals the
                // travel distance along the axis. Portals slightly behind the origin, past the
                // span, past the clip point or no nearer than the best so far are skipped.
                double t = link.entry().distance(rayOrigin);
                if (t < -1.0e-5 || t > current.length() || t > brush + 1.0e-4
                        || t >= bestT) continue;
                var hit = rayOrigin.add(axis.scale(t));
                double[] aperture = apertureInterval(
                        link.entry(), hit, chord, current.width(), current.normal());
                if (aperture == null) continue;
                bestT = Math.max(0.0, t);
                bestLink = link;
            }
            if (bestLink == null || remap == 16) {
                out.add(current.withLength(brush));
                break;
            }
            out.add(current.withLength(bestT));
            // The 0.003 subtracted matches the offset by which the new origin is pushed out of the
            // exit face. If nothing remains, the piece cut at the portal is the last one.
            double exitLength = current.length() - bestT - 0.003;
            if (exitLength <= 1.0e-5) break;
            var entry = bestLink.entry();
            var exit = bestLink.exit();
            Vec3 nextAxis = entry.transformVector(exit, axis);
            Vec3 nextOrigin = entry.transformPoint(exit, rayOrigin.add(axis.scale(bestT)))
                    .add(exit.normal().scale(0.003));
            var projection = new BridgeProjection(
                    nextOrigin,
                    entry.transformVector(exit, chord),
                    entry.transformVector(exit, current.normal()));
            // The new span keeps the source's settings but takes the facing nearest to the mapped
            // axis, the remaining length, and a projection with the mapped origin, chord and
            // normal.
            current = new LightBridgeSpan(
                    source.origin(),
                    Direction.getApproximateNearest(nextAxis.x, nextAxis.y, nextAxis.z),
                    source.mount(),
                    source.rolled(),
                    source.rotation(),
                    source.section(),
                    source.connections(),
                    source.width(),
                    exitLength,
                    source.rgb(),
                    source.lumens(),
                    projection);
        }
        return List.copyOf(out);
    }

    /** Returns the part of the bridge width inside the elliptic aperture at both depths, or null if too small. */
    public static double[] apertureInterval(
            PortalFrame frame,
            Vec3 rayOrigin,
            Vec3 chord,
            double width,
            Vec3 normal) {
        // Scales in-plane coordinates by the half-sizes so the aperture becomes the unit circle,
        // then solves |o + s·v|² = 1 for s, in chord units. This is done at the face and 0.0625
        // behind it along the bridge normal, and both roots are intersected with [0, width]. A
        // chord along right with halfWidth 1 from the center gives roots ±1, so the result is [0,
        // 1]. The result is null for a chord with no in-plane length, a miss, or an overlap of
        // 1e-3 or less.
        double lo = 0.0;
        double hi = width;
        for (double slab : new double[] {0.0, -0.0625}) {
            var origin = rayOrigin.add(normal.scale(slab)).subtract(frame.center());
            double ox = origin.dot(frame.right()) / frame.halfWidth();
            double oy = origin.dot(frame.vertical()) / frame.halfHeight();
            double vx = chord.dot(frame.right()) / frame.halfWidth();
            double vy = chord.dot(frame.vertical()) / frame.halfHeight();
            double a = vx * vx + vy * vy;
            double b = 2.0 * (ox * vx + oy * vy);
            double c = ox * ox + oy * oy - 1.0;
            double discriminant = b * b - 4.0 * a * c;
            if (a < 1.0e-12 || discriminant <= 0.0) return null;
            lo = Math.max(lo, (-b - Math.sqrt(discriminant)) / (2.0 * a));
            hi = Math.min(hi, (-b + Math.sqrt(discriminant)) / (2.0 * a));
        }
        return hi - lo > 1.0e-3 ? new double[] {lo, hi} : null;
    }

    private PortalBridgeRouting() {}
}
