/*
 * Turns light bridge spans into GelFace hits for swept motion. The world-level ray collects spans
 * whose fields meet the segment's bounding box, inflated by 0.01. It traces each span with the
 * per-span ray and keeps the hit with the smallest squared distance from start. The per-span ray
 * crosses the span's plane and builds a face for the single unit cell struck. Both valid methods
 * re-check saved faces or coatings against the current world.
 */
package net.draviria.justifylasers.loader.forge.gel;

import net.draviria.justifylasers.loader.forge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.forge.bridge.LightBridgeSpan;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Gel-coordinate view of bridge fields. */
public final class GelBridgeSurface {
    public record Hit(GelFace face, Vec3 point, double distance) {}

    /** Nearest bridge plane intersected by a motion segment. */
    public static Hit ray(Level world, Vec3 start, Vec3 end) {
        Hit best = null;
        for (LightBridgeSpan span : LightBridgeNetwork.fields(world, new AABB(start, end).inflate(0.01))) {
            Hit hit = ray(span, start, end);
            if (hit != null && (best == null || hit.distance < best.distance)) best = hit;
        }
        return best;
    }

    public static Hit ray(LightBridgeSpan span, Vec3 start, Vec3 end) {
        if (!span.active()) return null;
        Vec3 delta = end.subtract(start), tangent = span.normal();
        // A segment moving along the span normal is hitting the back side, so the normal is
        // flipped. Either way, speed is negative when the segment approaches the plane.
        boolean back = delta.dot(tangent) > 0;
        Vec3 normal = back ? tangent.reverse() : tangent;
        double speed = delta.dot(normal);
        // Parallel or receding segments give no hit.
        if (speed >= -1.0E-10) return null;
        // The back-side plane sits 1/16 below the front plane along the span normal.
        Vec3 origin = span.point(0, 0, 0.5).subtract(back ? tangent.scale(0.0625) : Vec3.ZERO);
        // time is the fraction of the segment at which the plane is crossed. It gets a tiny
        // tolerance past 0 and 1, then is clamped when the point is built.
        double time = origin.subtract(start).dot(normal) / speed;
        if (time < -1.0E-7 || time > 1.0000001) return null;
        Vec3 point = start.add(delta.scale(Mth.clamp(time, 0, 1)));
        Vec3 u = span.point(span.width(), 0, 0.5).subtract(span.point(0, 0, 0.5));
        double width = u.length();
        if (width < 1.0E-6) return null;
        u = u.scale(1 / width);
        // v is chosen perpendicular to the normal and u. If it points against the span's facing,
        // origin moves to the far end so lv still runs from 0 to length.
        Vec3 v = normal.cross(u);
        if (v.dot(Vec3.atLowerCornerOf(span.facing().getNormal())) < 0)
            origin = origin.add(Vec3.atLowerCornerOf(span.facing().getNormal()).scale(span.length()));
        Vec3 local = point.subtract(origin);
        double lu = local.dot(u), lv = local.dot(v);
        if (lu < -1.0E-7 || lv < -1.0E-7 || lu > width + 1.0E-7 || lv > span.length() + 1.0E-7) return null;
        // Clamping just under the extent keeps an edge point in the last cell. For example, width
        // 3 with lu = 3.0 clamps to 2.9999999, giving iu = 2.
        int iu = Mth.floor(Mth.clamp(lu, 0, Math.max(0, width - 1.0E-7))),
            iv = Mth.floor(Mth.clamp(lv, 0, Math.max(0, span.length() - 1.0E-7)));
        Vec3 cellOrigin = origin.add(u.scale(iu)).add(v.scale(iv));
        // Cells are capped at one unit. A span 2.5 wide hit at iu = 2 yields a frame 0.5 wide,
        // always with depth 0.
        GelFace face = new GelFace(BlockPos.containing(cellOrigin), Direction.getNearest(normal.x, normal.y, normal.z), 0,
            new GelFace.Frame(cellOrigin, u, v, Math.min(1, width - iu), Math.min(1, span.length() - iv)));
        return new Hit(face, point, start.distanceToSqr(point));
    }

    /** Checks that a bridge face still matches a bridge plane in the world. */
    public static boolean valid(Level world, GelFace face) {
        if (!face.bridge()) return false;
        Vec3 point = face.point(face.frame().width() * 0.5, face.frame().height() * 0.5), normal = face.normal();
        // Casts a 0.04-long ray through the face centre from the normal side. It requires the
        // re-found hit at the same point and an equal face, so a moved or resized bridge
        // invalidates it.
        Hit hit = ray(world, point.add(normal.scale(0.02)), point.subtract(normal.scale(0.02)));
        return hit != null && hit.point.distanceToSqr(point) < 1.0E-8 && hit.face.equals(face);
    }

    /** Saved coating may not outlive the bridge frame or support block it was placed against. */
    public static boolean valid(Level world, GelPaint.Coating coating) {
        // Block coatings stay valid only while the block state is unchanged and the surface policy
        // still allows it.
        return coating.face().bridge() ? valid(world, coating.face())
            : world.getBlockState(coating.face().pos()).equals(coating.support()) && GelSurfacePolicy.allows(coating.support());
    }
    private GelBridgeSurface() {}
}
