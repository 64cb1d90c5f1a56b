/*
 * Intersects a segment with the planes of active light bridges and turns the crossing into a
 * GelFace. The face's frame is one cell of at most one block on the bridge plane. The level-wide
 * ray keeps the closest hit among bridges in the segment's box. valid re-casts a short ray through
 * a face's centre to confirm it still matches. The coating overload checks block faces against
 * their stored support state and surface policy instead.
 */
package net.draviria.justifylasers.gel;

import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.bridge.LightBridgeSpan;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Ray tests against light bridge surfaces, yielding gel faces on the bridge plane. */
public final class GelBridgeSurface {
    public record Hit(GelFace face, Vec3 point, double distance) {}

    public static Hit ray(Level level, Vec3 start, Vec3 end) {
        Hit best = null;
        for (LightBridgeSpan span : LightBridgeNetwork.fields(level, new AABB(start, end).inflate(0.01))) {
            Hit hit = ray(span, start, end);
            // Hit distance is squared, which still orders hits correctly.
            if (hit != null && (best == null || hit.distance < best.distance)) best = hit;
        }
        return best;
    }

    public static Hit ray(LightBridgeSpan span, Vec3 start, Vec3 end) {
        if (!span.active()) return null;
        Vec3 delta = end.subtract(start);
        Vec3 unitNormal = span.normal();
        // A segment moving along the normal approaches from below, so it is tested against the
        // underside, facing the reversed normal.
        boolean lowFace = delta.dot(unitNormal) > 0;
        Vec3 facingNormal = lowFace ? unitNormal.reverse() : unitNormal;
        double denominator = delta.dot(facingNormal);
        // Parallel segments, or ones moving away from the facing side, cannot hit.
        if (denominator >= -1.0e-10) return null;
        // The underside plane lies one bridge thickness below the top.
        Vec3 planeOrigin = span.point(0.0, 0.0, 0.5).subtract(lowFace ? unitNormal.scale(0.0625) : Vec3.ZERO);
        double distance = planeOrigin.subtract(start).dot(facingNormal) / denominator;
        // distance is a fraction of the segment, accepted within a tiny tolerance of 0 to 1 and
        // clamped for the point.
        if (distance < -1.0e-7 || distance > 1.0000001) return null;
        Vec3 point = start.add(delta.scale(Mth.clamp(distance, 0.0, 1.0)));
        // Vector across the bridge between span.point at width and at 0; its length is the bridge
        // width.
        Vec3 streamwise = span.point(span.width(), 0.0, 0.5).subtract(span.point(0.0, 0.0, 0.5));
        double width = streamwise.length();
        if (width < 1.0e-6) return null;
        Vec3 rowAxis = streamwise.scale(1.0 / width);
        // Column axis lies in the plane, perpendicular to rows, with sign set by which face was
        // hit.
        Vec3 columnAxis = facingNormal.cross(rowAxis);
        // Move the origin to the far end when the column axis runs against the span's facing.
        Vec3 planeAxis = Vec3.atLowerCornerOf(span.facing().getUnitVec3i());
        if (columnAxis.dot(planeAxis) < 0.0) planeOrigin = planeOrigin.add(planeAxis.scale(span.length()));
        Vec3 relative = point.subtract(planeOrigin);
        double row = relative.dot(rowAxis), column = relative.dot(columnAxis);
        // Rejects points outside the width-by-length rectangle.
        if (row < -1.0e-7 || column < -1.0e-7 || row > width + 1.0e-7 || column > span.length() + 1.0e-7)
            return null;
        // Clamping just under the extent keeps a hit on the far edge in the last cell, e.g. width
        // 3, row 3.0 gives base 2.
        int rowBase = Mth.floor(Mth.clamp(row, 0.0, Math.max(0.0, width - 1.0e-7)));
        int columnBase = Mth.floor(Mth.clamp(column, 0.0, Math.max(0.0, span.length() - 1.0e-7)));
        Vec3 origin = planeOrigin.add(rowAxis.scale(rowBase)).add(columnAxis.scale(columnBase));
        // Edge cells shrink: length 4.5 with column 4.2 gives base 4 and height 0.5.
        GelFace.Frame frame = new GelFace.Frame(origin, rowAxis, columnAxis,
                Math.min(1, width - rowBase), Math.min(1, span.length() - columnBase));
        return new Hit(new GelFace(BlockPos.containing(origin),
                Direction.getApproximateNearest(facingNormal.x, facingNormal.y, facingNormal.z), 0, frame),
                point, start.distanceToSqr(point));
    }

    /** Checks that a bridge face still lies exactly on an active light bridge. */
    public static boolean valid(Level level, GelFace face) {
        if (!face.bridge()) return false;
        // Casts from 0.02 above the face centre to 0.02 below; the hit must land within 0.0001 of
        // the centre and produce an equal face.
        Vec3 point = face.point(face.frame().width() * 0.5, face.frame().height() * 0.5);
        Vec3 normal = face.normal();
        Hit hit = ray(level, point.add(normal.scale(0.02)), point.subtract(normal.scale(0.02)));
        return hit != null && hit.point.distanceToSqr(point) < 1.0e-8 && hit.face.equals(face);
    }

    /**
     * Block faces stay valid only while the exact stored support state remains and the policy
     * allows it.
     */
    public static boolean valid(Level level, GelPaint.Coating coating) {
        return coating.face().bridge() ? valid(level, coating.face())
                : level.getBlockState(coating.face().pos()).equals(coating.support())
                        && GelSurfacePolicy.allows(coating.support());
    }

    private GelBridgeSurface() {}
}
