/*
 * Traces a funnel beam from its seed span through portal links and produces one span per straight
 * segment. Each hop finds the nearest ready entry portal facing against the beam whose aperture
 * overlaps the beam's cross-section, and clips the segment against blocks. If the portal is
 * reached before a block, the beam continues from the transformed point on the exit side, with the
 * remaining length and an accumulated phase. overlaps tests a circle against an elliptical
 * aperture, and clip walks blocks along the facing.
 */
package net.draviria.justifylasers.loader.neoforge.funnel;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class FunnelRouting {
    public static List<FunnelSpan> route(Level world, FunnelSpan seed) {
        ArrayList<FunnelSpan> result = new ArrayList<>();
        FunnelSpan current = seed;
        // At most 17 hops; on the last one any portal is ignored, so the chain always ends.
        for (int hop = 0; hop <= 16; hop++) {
            Vec3 axis = current.axis();
            double distance = Double.POSITIVE_INFINITY;
            PortalNetwork.Link selected = null;
            for (PortalNetwork.Link link : PortalNetwork.links(world)) {
                // Only portals whose normal is nearly opposite the beam axis (dot ≤ −0.999) can be
                // entered.
                if (axis.dot(link.entry().normal()) > -0.999) {
                    continue;
                }
                double t = link.entry().distance(current.start());
                // Skips portals more than 1e-5 behind the start, beyond the span's length, no
                // nearer than the current pick, not overlapping the beam at that point, or not
                // ready.
                if (t < -1.0E-5 || t > current.length() || t >= distance
                        || !overlaps(link.entry(), current.start().add(axis.scale(t)), current.radius())
                        || !PortalNetwork.ready(world, link)) {
                    continue;
                }
                selected = link;
                distance = Math.max(0.0, t);
            }
            if (hop == 16) {
                selected = null;
            }

            // When a portal is chosen, blocks are scanned only slightly past it.
            double scan = selected == null ? current.length() : Math.min(current.length(), distance + 0.025);
            double solid = clip(world, withLength(current, scan));
            // A block hit before the portal, or no portal at all, ends the beam at the block.
            if (selected == null || distance > solid + 0.025) {
                result.add(withLength(current, solid));
                break;
            }
            result.add(withLength(current, distance));

            // 0.003 is removed to match the offset applied on the exit side.
            double left = current.length() - distance - 0.003;
            if (left < 0.001) {
                break;
            }
            // The new start is moved 0.003 out along the exit normal so it sits just in front of
            // the exit plane.
            Vec3 next = selected.entry()
                    .transformPoint(selected.exit(), current.start().add(axis.scale(distance)))
                    .add(selected.exit().normal().scale(0.003));
            Vec3 direction = selected.entry().transformVector(selected.exit(), axis);
            current = new FunnelSpan(
                    seed.source(),
                    next,
                    Direction.getApproximateNearest(direction.x, direction.y, direction.z),
                    left,
                    seed.speed(),
                    seed.reversed(),
                    current.phase() + distance + 0.003,
                    seed.diameter());
        }
        return List.copyOf(result);
    }

    private static FunnelSpan withLength(FunnelSpan span, double length) {
        return new FunnelSpan(
                span.source(),
                span.start(),
                span.facing(),
                length,
                span.speed(),
                span.reversed(),
                span.phase(),
                span.diameter());
    }

    /**
     * Works in the aperture's 2D frame with half-axes halfWidth and halfHeight, folded into the
     * first quadrant by taking absolute values.
     */
    public static boolean overlaps(PortalFrame portal, Vec3 center, double radius) {
        Vec3 d = center.subtract(portal.center());
        double x = Math.abs(d.dot(portal.right()));
        double y = Math.abs(d.dot(portal.vertical()));
        double a = portal.halfWidth();
        double b = portal.halfHeight();
        if ((x * x) / (a * a) + (y * y) / (b * b) <= 1.0) {
            return true;
        }
        // Reject the common case before solving the closest point on the ellipse.
        if (x > a + radius || y > b + radius) {
            return false;
        }

        // Bisects for the Lagrange parameter of the closest point on the ellipse; px and py are
        // that point in unit-circle coordinates, and 40 halvings narrow the bracket [0, a·x +
        // b·y].
        double low = 0.0;
        double high = a * x + b * y;
        for (int i = 0; i < 40; i++) {
            double t = (low + high) * 0.5;
            double px = a * x / (t + a * a);
            double py = b * y / (t + b * b);
            if (px * px + py * py > 1.0) {
                low = t;
            } else {
                high = t;
            }
        }
        double dx = x - a * a * x / (high + a * a);
        double dy = y - b * b * y / (high + b * b);
        // The 0.001 margin makes beams that only graze the rim count as not overlapping.
        return dx * dx + dy * dy < (radius - 0.001) * (radius - 0.001);
    }

    /**
     * Walks blocks from the start's block along the facing, for at most ceil(length) + 2 steps,
     * and returns the distance to the first collision hit or the full length.
     */
    public static double clip(Level world, FunnelSpan span) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(span.start()).mutable();
        Vec3 end = span.end();
        for (int step = 0; step <= Math.ceil(span.length()) + 1.0; step++) {
            // Distance from the start to the near face of the current block. For example, start x
            // 10.3 facing EAST at block 11 gives 0.7, and facing WEST at block 9 gives 10.3 − 9 −
            // 1 = 0.3.
            double near = switch (span.facing()) {
                case EAST -> pos.getX() - span.start().x;
                case WEST -> span.start().x - pos.getX() - 1.0;
                case UP -> pos.getY() - span.start().y;
                case DOWN -> span.start().y - pos.getY() - 1.0;
                case SOUTH -> pos.getZ() - span.start().z;
                case NORTH -> span.start().z - pos.getZ() - 1.0;
            };
            if (near >= span.length()) {
                break;
            }
            // Unloaded chunks, the world border and the build height limits all stop the funnel.
            if (!world.hasChunkAt(pos)
                    || !world.getWorldBorder().isWithinBounds(pos)
                    || world.isOutsideBuildHeight(pos)) {
                return Math.max(0.0, near);
            }
            BlockHitResult hit = world.getBlockState(pos)
                    .getCollisionShape(world, pos, CollisionContext.empty())
                    .clip(span.start(), end, pos);
            if (hit != null) {
                return Math.max(0.0, hit.getLocation().distanceTo(span.start()));
            }
            pos.move(span.facing());
        }
        // Nothing blocked the beam within its length.
        return span.length();
    }

    private FunnelRouting() {}
}
