/*
 * Immutable oriented box, with a center, half extents and a rotation, plus axis-aligned boxes
 * precomputed to approximate it for collision. When the rotated up vector lies within 0.99999 of a
 * world axis, one box bounds the panel; otherwise it is cut into 16 slices along local z, each
 * boxed around its eight rotated corners. rotate, point and local convert between frames with the
 * quaternion and its conjugate, and carry, supports and supportHeight build on them. The rotation
 * is copied on the way in and out, so callers cannot change a pose.
 */
package net.draviria.justifylasers.mover;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One immutable collision snapshot of an oriented panel. */
public final class PanelPose {
    private final Vec3 center;
    private final Vec3 half;
    private final Quaternionf rotation;
    private final List<AABB> boxes;
    private final AABB bounds;

    public PanelPose(Vec3 center, Vec3 half, Quaternionf rotation) {
        this.center = center;
        this.half = half;
        this.rotation = new Quaternionf(rotation);
        Vec3 up = rotate(new Vec3(0.0D, 1.0D, 0.0D));
        int slices = Math.max(Math.abs(up.x), Math.max(Math.abs(up.y), Math.abs(up.z))) > 0.99999D ? 1 : 16;
        ArrayList<AABB> list = new ArrayList<>(slices);
        AABB total = null;
        for (int i = 0; i < slices; i++) {
            // With half.z 0.5 and 16 slices, slice i spans local z from -0.5 + i/16 to -0.5 +
            // (i+1)/16.
            double zNear = -half.z + 2.0D * half.z * i / slices;
            double zFar = -half.z + 2.0D * half.z * (i + 1) / slices;
            AABB b = null;
            for (double x : new double[] {-half.x, half.x})
                for (double y : new double[] {-half.y, half.y})
                    for (double z : new double[] {zNear, zFar}) {
                        Vec3 corner = point(new Vec3(x, y, z));
                        AABB v = new AABB(corner, corner);
                        b = b == null ? v : b.minmax(v);
                    }
            list.add(b);
            total = total == null ? b : total.minmax(b);
        }
        this.boxes = List.copyOf(list);
        this.bounds = total;
    }

    public Vec3 center() { return center; }
    public Vec3 half() { return half; }
    public Quaternionf rotation() { return new Quaternionf(rotation); }
    public AABB bounds() { return bounds; }
    public List<AABB> boxes() { return boxes; }

    public Vec3 rotate(Vec3 p) {
        // Done in float precision, so results carry float rounding.
        Vector3f v = rotation.transform(new Vector3f((float) p.x, (float) p.y, (float) p.z));
        return new Vec3(v.x, v.y, v.z);
    }
    public Vec3 point(Vec3 local) { return center.add(rotate(local)); }
    public Vec3 local(Vec3 world) {
        Vec3 p = world.subtract(center);
        Vector3f v = new Quaternionf(rotation).conjugate()
                .transform(new Vector3f((float) p.x, (float) p.y, (float) p.z));
        return new Vec3(v.x, v.y, v.z);
    }
    /**
     * World displacement that moves a point from its local spot in this pose to the same spot in
     * next.
     */
    public Vec3 carry(Vec3 point, PanelPose next) { return next.point(local(point)).subtract(point); }

    public boolean intersects(AABB box) {
        for (AABB b : boxes) if (b.intersects(box)) return true;
        return false;
    }

    /** True when an entity aabb rests on the panel's oriented upper surface. */
    public boolean supports(AABB entity, double allowance) {
        // Panels tilted so that |up.y| falls below 0.55 never support entities.
        double up = rotate(new Vec3(0.0D, 1.0D, 0.0D)).y;
        if (Math.abs(up) < 0.55D) return false;
        Vec3 feet = local(new Vec3((entity.minX + entity.maxX) * 0.5D,
                entity.minY, (entity.minZ + entity.maxZ) * 0.5D));
        // The footprint may overhang an edge by half the entity's width, less 1e-5.
        double allowedLocalX = half.x + (entity.maxX - entity.minX) * 0.5D - 1.0E-5D;
        double allowedLocalZ = half.z + (entity.maxX - entity.minX) * 0.5D - 1.0E-5D;
        // Multiplying by the sign of up measures height from whichever face points upward; with
        // half.y 0.1 and allowance 0.13, local feet height must fall between -0.02 and 0.23.
        return Math.abs(feet.x) < allowedLocalX && Math.abs(feet.z) < allowedLocalZ
                && feet.y * Math.signum(up) >= half.y - 0.12D
                && feet.y * Math.signum(up) <= half.y + allowance;
    }

    /** Highest local surface beneath an entity footprint, or NaN when not horizontal. */
    public double supportHeight(AABB entity) {
        // Returns negative infinity when no box lies under the footprint; the 1e-5 margins keep
        // boxes that only touch an edge from counting.
        if (Math.abs(rotate(new Vec3(0.0D, 1.0D, 0.0D)).y) < 0.55D) return Double.NaN;
        double best = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) if (entity.maxX > b.minX + 1.0E-5D
                && entity.minX < b.maxX - 1.0E-5D
                && entity.maxZ > b.minZ + 1.0E-5D
                && entity.minZ < b.maxZ - 1.0E-5D) best = Math.max(best, b.maxY);
        return best;
    }

    public VoxelShape shape() {
        VoxelShape result = Shapes.empty();
        // Merges the boxes into one shape.
        for (AABB b : boxes) result = Shapes.or(result, Shapes.create(b));
        return result;
    }
}
