/*
 * Traces an excursion funnel beam from a starting span through linked portals, producing the list
 * of straight spans the beam occupies. Each pass of route picks the nearest ready portal entry
 * that the current span meets head-on and overlaps. It then clips the span against block collision
 * up to that portal. If a block comes first, or no portal is picked, the beam ends there.
 * Otherwise it restarts from the matching exit point with the remaining length. overlaps supplies
 * the circle-versus-ellipse test and clip the block-by-block collision march.
 */
package net.draviria.justifylasers.funnel;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Follows an excursion funnel span through linked portals, splitting it into straight segments. */
public final class FunnelRouting {
    /**
     * Caps portal hops at 16: the loop runs 17 passes, and on the last one the selected link is
     * discarded so the final span simply ends at blocks.
     */
    private static final int MAX_TRANSITIONS = 16;
    /**
     * Gap left at each portal: subtracted from the remaining length, added to the phase, and used
     * to push the continuation start out along the exit normal.
     */
    private static final double CLEARANCE = 0.003;

    public static List<FunnelSpan> route(Level level, FunnelSpan first) {
        ArrayList<FunnelSpan> spans = new ArrayList<>();
        FunnelSpan current = first;
        for (int transition = 0; transition <= MAX_TRANSITIONS; transition++) {
            Vec3 axis = current.axis();
            double travel = Double.POSITIVE_INFINITY;
            PortalNetwork.Link selected = null;
            for (PortalNetwork.Link link : PortalNetwork.links(level)) {
                // Because the axis is a unit cardinal vector, a dot product of at most -0.999
                // means the beam runs almost exactly against the entry normal, into the opening's
                // face; portals seen edge-on or from behind are skipped.
                if (axis.dot(link.entry().normal()) > -0.999) continue;
                double distance = link.entry().distance(current.start());
                // A distance just below zero is tolerated for a start lying on the plane; portals
                // past the span's end, or no closer than the current best, are skipped, so the
                // nearest portal wins.
                if (distance < -1.0e-5 || distance > current.length() || distance >= travel) continue;
                // Tests the beam's circular cross-section at the plane crossing against the
                // elliptical opening.
                if (!overlaps(link.entry(), current.start().add(axis.scale(distance)), current.radius())) continue;
                if (!PortalNetwork.ready(level, link)) continue;
                travel = Math.max(0.0, distance);
                selected = link;
            }
            if (transition == MAX_TRANSITIONS) selected = null;
            // The collision search reaches only 0.025 past the portal, so blocks behind the
            // opening cannot cut this span short.
            double searchLength = selected == null ? current.length() : Math.min(current.length(), travel + 0.025);
            double blocked = clip(level, withLength(current, searchLength));
            // The beam stops at a block only if it lies more than 0.025 before the portal, e.g.
            // travel 5.0 and blocked 4.9 gives 5.0 > 4.925, so the span ends at 4.9.
            if (selected == null || travel > blocked + 0.025) {
                spans.add(withLength(current, blocked));
                return List.copyOf(spans);
            }
            spans.add(withLength(current, travel));
            // For length 32 and travel 10, remaining is 32 - 10 - 0.003 = 21.997; under 0.001 left
            // means nothing continues.
            double remaining = current.length() - travel - CLEARANCE;
            if (remaining < 0.001) return List.copyOf(spans);
            // The crossing point is mapped from the entry frame into the exit frame, then nudged
            // out of the exit plane.
            Vec3 start = selected.entry().transformPoint(selected.exit(), current.start().add(axis.scale(travel)))
                    .add(selected.exit().normal().scale(CLEARANCE));
            Vec3 destination = selected.entry().transformVector(selected.exit(), axis);
            // The transformed direction is snapped to a cardinal facing. Source, speed, reversal
            // and diameter come from the first span, while phase accumulates distance travelled so
            // the pattern carries on across portals.
            current = new FunnelSpan(first.source(), start,
                    Direction.getApproximateNearest(destination.x, destination.y, destination.z), remaining,
                    first.speed(), first.reversed(), current.phase() + travel + CLEARANCE, first.diameter());
        }
        return List.copyOf(spans);
    }

    /**
     * Copies every field except length.
     */
    private static FunnelSpan withLength(FunnelSpan from, double value) {
        return new FunnelSpan(from.source(), from.start(), from.facing(), value, from.speed(), from.reversed(),
                from.phase(), from.diameter());
    }

    /** Whether a circle of the given radius around the point overlaps the elliptical opening. */
    public static boolean overlaps(PortalFrame portal, Vec3 start, double radius) {
        // The offset is projected onto the opening's right and vertical axes; taking absolute
        // values folds the problem into one quadrant by symmetry.
        Vec3 relative = start.subtract(portal.center());
        double u = Math.abs(relative.dot(portal.right()));
        double v = Math.abs(relative.dot(portal.vertical()));
        double a = portal.halfWidth();
        double b = portal.halfHeight();
        if ((u * u) / (a * a) + (v * v) / (b * b) <= 1.0) return true;
        // Rejects points outside the half-extents widened by the radius before the costlier
        // search.
        if (u > a + radius || v > b + radius) return false;
        double low = 0.0;
        double high = a * u + b * v;
        // Bisects the multiplier mu for the nearest point on the ellipse, raising low while the
        // scaled point (x, y) is still outside the unit circle; 40 halvings narrow the bracket.
        for (int i = 0; i < 40; i++) {
            double mu = (low + high) * 0.5;
            double x = a * u / (mu + a * a);
            double y = b * v / (mu + b * b);
            if (x * x + y * y > 1.0) low = mu; else high = mu;
        }
        // The nearest ellipse point follows from the converged mu.
        double closestU = a * a * u / (high + a * a);
        double closestV = b * b * v / (high + b * b);
        double dx = u - closestU;
        double dy = v - closestV;
        // Shrinking the radius by 0.001 means circles that barely touch the rim don't count as
        // overlapping.
        double margin = radius - 1.0e-3;
        return dx * dx + dy * dy < margin * margin;
    }

    /**
     * Walks blocks along the facing, starting from the block containing the start. It returns the
     * distance to the first collision hit, or to the near face of the first unloaded,
     * out-of-border or out-of-height block. If neither occurs within the span, it returns the full
     * length.
     */
    public static double clip(Level level, FunnelSpan span) {
        BlockPos.MutableBlockPos position = BlockPos.containing(span.start()).mutable();
        Vec3 end = span.end();
        for (int i = 0; i <= Math.ceil(span.length()) + 1; i++) {
            // Distance along the axis to where the beam enters this block, e.g. EAST with start x
            // 3.5: block 3 gives -0.5, block 4 gives 0.5.
            double entry = switch (span.facing()) {
                case EAST -> position.getX() - span.start().x;
                case WEST -> span.start().x - position.getX() - 1;
                case UP -> position.getY() - span.start().y;
                case DOWN -> span.start().y - position.getY() - 1;
                case SOUTH -> position.getZ() - span.start().z;
                case NORTH -> span.start().z - position.getZ() - 1;
            };
            // Stops once the next block begins at or beyond the span's end.
            if (entry >= span.length()) break;
            if (!level.hasChunkAt(position) || !level.getWorldBorder().isWithinBounds(position)
                    || level.isOutsideBuildHeight(position)) return Math.max(0.0, entry);
            BlockHitResult hit = level.getBlockState(position).getCollisionShape(level, position, CollisionContext.empty())
                    .clip(span.start(), end, position);
            if (hit != null) return Math.max(0.0, hit.getLocation().distanceTo(span.start()));
            position.move(span.facing());
        }
        return span.length();
    }

    private FunnelRouting() {}
}
