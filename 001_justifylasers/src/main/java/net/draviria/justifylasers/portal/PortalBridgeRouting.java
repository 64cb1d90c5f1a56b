/*
 * Follows a light bridge span through portals. Each pass clips the span against blocks and finds
 * the nearest ready entry the beam faces head-on and overlaps. It cuts the span there and starts a
 * new span behind the matching exit point, with the direction, width vector and sheet normal
 * carried through the link. The resulting segments are returned in travel order.
 */
package net.draviria.justifylasers.portal;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.bridge.BridgeProjection;
import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.bridge.LightBridgeSpan;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Splits a light bridge span into segments where it passes through ready portals. */
public final class PortalBridgeRouting {
    public static List<LightBridgeSpan> route(Level world, LightBridgeSpan source) {
        ArrayList<LightBridgeSpan> result = new ArrayList<>();
        LightBridgeSpan current = source;
        // At most 17 segments. On the pass where segment is 16, the span ends at its block clip
        // even with a portal ahead, which ends portal loops.
        for (int segment = 0; segment <= 16; segment++) {
            double solid = LightBridgeNetwork.clip(world, current);
            double distance = Double.POSITIVE_INFINITY;
            PortalNetwork.Link hit = null;
            Vec3 direction = Vec3.atLowerCornerOf(current.facing().getUnitVec3i());
            Vec3 origin = current.point(0.0D, 0.0D, 0.5D);
            Vec3 width = current.point(1.0D, 0.0D, 0.5D).subtract(origin);
            for (PortalNetwork.Link link : PortalNetwork.links(world)) {
                if (!PortalNetwork.ready(world, link)) continue;
                // Only entries whose normal is nearly opposite the beam are taken: dot of -0.999
                // or less, within about 2.6 degrees.
                if (direction.dot(link.entry().normal()) > -0.999D) continue;
                double candidate = link.entry().distance(origin);
                // The portal must lie ahead within the span's length, no further than the first
                // solid block, and nearer than the best found so far.
                if (candidate < -0.00001D || candidate > current.length()
                        || candidate > solid + 0.0001D
                        || candidate >= distance) continue;
                double[] overlap = apertureInterval(link.entry(), origin.add(direction.scale(candidate)),
                    width, current.width(), current.normal());
                // A slightly negative distance is counted as 0.
                if (overlap != null) { distance = Math.max(0.0D, candidate); hit = link; }
            }
            if (hit == null || segment == 16) {
                result.add(current.withLength(solid));
                break;
            }
            result.add(current.withLength(distance));
            // The remaining length subtracts the 0.003 used to push the new origin out of the
            // exit. For example, length 10 cut at 4 leaves 5.997.
            double remaining = current.length() - distance - 0.003D;
            if (remaining <= 0.00001D) break;

            PortalFrame entry = hit.entry();
            PortalFrame exit = hit.exit();
            Vec3 nextDirection = entry.transformVector(exit, direction);
            Vec3 nextOrigin = entry.transformPoint(exit, origin.add(direction.scale(distance)))
                .add(exit.normal().scale(0.003D));
            BridgeProjection projection = new BridgeProjection(nextOrigin,
                entry.transformVector(exit, width), entry.transformVector(exit, current.normal()));
            // The new span copies the source's fields, sets the nearest axis direction to the
            // mapped one and the remaining length, and takes its exact position and axes from the
            // projection.
            current = new LightBridgeSpan(source.origin(),
                Direction.getApproximateNearest(nextDirection.x, nextDirection.y, nextDirection.z),
                source.mount(), source.rolled(), source.rotation(), source.section(),
                source.connections(), source.width(), remaining, source.rgb(), source.lumens(),
                projection);
        }
        return List.copyOf(result);
    }

    /** Interval along the bridge width lying inside the aperture ellipse at both sheet depths, or null. */
    public static double[] apertureInterval(PortalFrame frame, Vec3 beamOrigin, Vec3 width,
                                             double span, Vec3 sheet) {
        double low = 0.0D;
        double high = span;
        // Solved at the sheet and 0.0625 behind it along the sheet normal. The result is the
        // intersection of both intervals with 0..span, in units of the width vector.
        for (double sheetOffset : new double[] { 0.0D, -0.0625D }) {
            Vec3 relative = beamOrigin.add(sheet.scale(sheetOffset)).subtract(frame.center());
            // Scaling by the frame half-sizes turns the aperture into a unit circle, so solving |o
            // + t·d|² = 1 for t gives where the width line enters and leaves it.
            double ox = relative.dot(frame.right()) / frame.halfWidth();
            double oy = relative.dot(frame.vertical()) / frame.halfHeight();
            double dx = width.dot(frame.right()) / frame.halfWidth();
            double dy = width.dot(frame.vertical()) / frame.halfHeight();
            double a = dx * dx + dy * dy;
            double b = 2.0D * (ox * dx + oy * dy);
            double c = ox * ox + oy * oy - 1.0D;
            double disc = b * b - 4.0D * a * c;
            // A zero-length width direction, or a line that misses or only touches the ellipse,
            // gives no overlap.
            if (a < 1.0E-12D || disc <= 0.0D) return null;
            low = Math.max(low, (-b - Math.sqrt(disc)) / (2.0D * a));
            high = Math.min(high, (-b + Math.sqrt(disc)) / (2.0D * a));
        }
        // Overlaps of 0.001 or less count as none. For example, an origin at the center with width
        // along right, halfWidth 0.5 and span 1 solves to -0.5..0.5 and clamps to 0..0.5.
        return high - low > 0.001D ? new double[] { low, high } : null;
    }

    private PortalBridgeRouting() { }
}
