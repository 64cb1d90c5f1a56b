/*
 * Describes a box panel by center, half extents and rotation, and precomputes an axis-aligned
 * approximation as a list of boxes plus their overall bounds. point, local and carry move
 * positions rigidly between poses, supports and supportHeight decide and place riders, and boxes
 * serve collision and terrain tests. The rotation is copied on the way in and out, so callers
 * cannot alter a pose through it.
 */
package net.draviria.justifylasers.loader.neoforge.mover;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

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
        Vec3 up = rotate(new Vec3(0.0, 1.0, 0.0));
        // an axis-aligned panel is one box; a tilted one is approximated by 16 slices along z
        double axisAligned = Math.max(
                Math.abs(up.x), Math.max(Math.abs(up.y), Math.abs(up.z)));
        int slices = axisAligned > 0.99999 ? 1 : 16;
        var result = new ArrayList<AABB>(slices);
        AABB all = null;
        for (int i = 0; i < slices; i++) {
            // Slices split the depth evenly: with half.z 0.5 and 16 slices, slice 0 covers z from
            // -0.5 to -0.4375.
            double z0 = -half.z + 2.0 * half.z * i / slices;
            double z1 = -half.z + 2.0 * half.z * (i + 1) / slices;
            AABB box = null;
            for (double x : new double[] {-half.x, half.x})
                for (double y : new double[] {-half.y, half.y})
                    for (double z : new double[] {z0, z1}) {
                        Vec3 p = point(new Vec3(x, y, z));
                        AABB sample = new AABB(p, p);
                        box = box == null ? sample : box.minmax(sample);
                    }
            result.add(box);
            all = all == null ? box : all.minmax(box);
        }
        boxes = List.copyOf(result);
        bounds = all;
    }

    public Vec3 center() { return center; }
    public Vec3 half() { return half; }
    public Quaternionf rotation() { return new Quaternionf(rotation); }
    public AABB bounds() { return bounds; }
    public List<AABB> boxes() { return boxes; }

    public Vec3 rotate(Vec3 local) {
        Vector3f rotated = rotation.transform(
                new Vector3f((float) local.x, (float) local.y, (float) local.z));
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    public Vec3 point(Vec3 local) {
        return center.add(rotate(local));
    }

    /**
     * The conjugate is the inverse only for a unit quaternion, so local undoes point only when the
     * rotation is normalized.
     */
    public Vec3 local(Vec3 world) {
        Vec3 p = world.subtract(center);
        Vector3f rotated = new Quaternionf(rotation).conjugate().transform(
                new Vector3f((float) p.x, (float) p.y, (float) p.z));
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    /**
     * Displacement that keeps a world point at the same local coordinates when the panel moves
     * from this pose to target.
     */
    public Vec3 carry(Vec3 world, PanelPose target) {
        return target.point(local(world)).subtract(world);
    }

    public boolean intersects(AABB other) {
        for (AABB box : boxes)
            if (box.intersects(other)) return true;
        return false;
    }

    /**
     * Rejects panels whose up axis has a vertical part under 0.55; signum lets an upside-down
     * panel support from its other face. The feet center must lie over the face widened by half
     * the entity width, between 0.12 below and above over it: half.y 0.1 and above 0.13 allow
     * local y -0.02 to 0.23.
     */
    public boolean supports(AABB entity, double above) {
        double upright = rotate(new Vec3(0.0, 1.0, 0.0)).y;
        if (Math.abs(upright) < 0.55) return false;
        Vec3 p = local(new Vec3((entity.minX + entity.maxX) * 0.5, entity.minY,
                (entity.minZ + entity.maxZ) * 0.5));
        double width = (entity.maxX - entity.minX) * 0.5 - 1.0e-5;
        return Math.abs(p.x) < half.x + width && Math.abs(p.z) < half.z + width
                && p.y * Math.signum(upright) >= half.y - 0.12
                && p.y * Math.signum(upright) <= half.y + above;
    }

    /**
     * NaN for a steep panel, negative infinity when no box overlaps; the 1e-5 margins ignore boxes
     * only touched at an edge.
     */
    public double supportHeight(AABB entity) {
        if (Math.abs(rotate(new Vec3(0.0, 1.0, 0.0)).y) < 0.55)
            return Double.NaN;
        double top = Double.NEGATIVE_INFINITY;
        // highest top among boxes the entity overlaps horizontally
        for (AABB box : boxes) {
            if (entity.maxX <= box.minX + 1.0e-5 || entity.minX >= box.maxX - 1.0e-5
                    || entity.maxZ <= box.minZ + 1.0e-5
                    || entity.minZ >= box.maxZ - 1.0e-5) continue;
            top = Math.max(top, box.maxY);
        }
        return top;
    }

    public VoxelShape shape() {
        VoxelShape shape = Shapes.empty();
        for (AABB box : boxes)
            shape = Shapes.or(shape, Shapes.create(box));
        return shape;
    }
}
