/*
 * Maps tube-local coordinates (x right, y up, z forward) onto world axes given by two
 * perpendicular directions. rotate and local are inverses of each other, and rotation gives the
 * same mapping as a quaternion. of builds a basis from a facing, a preferred up and a number of
 * quarter rolls.
 */
package net.draviria.justifylasers.tube;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public record TubeBasis(Direction forward, Direction up) {
    /**
     * Rejects equal or opposite axes, because right would then be a zero vector.
     */
    public TubeBasis { if (forward.getAxis() == up.getAxis()) throw new IllegalArgumentException("Parallel tube axes"); }
    /**
     * right is up × forward: forward NORTH (0,0,-1) with up UP gives (-1,0,0), which is WEST.
     */
    public Vec3 right() { return Vec3.atLowerCornerOf(up.getUnitVec3i()).cross(Vec3.atLowerCornerOf(forward.getUnitVec3i())); }
    public Vec3 rotate(Vec3 p) { return right().scale(p.x).add(Vec3.atLowerCornerOf(up.getUnitVec3i()).scale(p.y)).add(Vec3.atLowerCornerOf(forward.getUnitVec3i()).scale(p.z)); }
    /**
     * Takes the dot product with each axis, which undoes rotate because the axes are orthonormal
     * unit vectors.
     */
    public Vec3 local(Vec3 p) { return new Vec3(p.dot(right()), p.dot(Vec3.atLowerCornerOf(up.getUnitVec3i())), p.dot(Vec3.atLowerCornerOf(forward.getUnitVec3i()))); }
    public Direction rotate(Direction d) { Vec3 v = rotate(Vec3.atLowerCornerOf(d.getUnitVec3i())); return Direction.getApproximateNearest(v.x, v.y, v.z); }
    /**
     * The matrix columns are right, up and forward, matching the vector rotate.
     */
    public Quaternionf rotation() { Vec3 right = right(); return new Quaternionf().setFromNormalized(new Matrix3f()
        .setColumn(0, new Vector3f((float) right.x, (float) right.y, (float) right.z))
        .setColumn(1, new Vector3f(up.getStepX(), up.getStepY(), up.getStepZ()))
        .setColumn(2, new Vector3f(forward.getStepX(), forward.getStepY(), forward.getStepZ()))); }
    /**
     * Rotating the two corners can swap min and max on an axis; the AABB constructor takes the min
     * and max of each axis, so the box stays valid.
     */
    public AABB box(AABB bounds, Vec3 anchor) {
        return new AABB(rotate(new Vec3(bounds.minX, bounds.minY, bounds.minZ)).add(anchor), rotate(new Vec3(bounds.maxX, bounds.maxY, bounds.maxZ)).add(anchor));
    }
    public static TubeBasis of(Direction forward, Direction preferred, int roll) {
        // When the preferred up is parallel to forward it falls back to UP, or to NORTH when
        // forward is vertical.
        Direction up = preferred.getAxis() == forward.getAxis() ? (forward.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP) : preferred;
        for (int i = 0; i < Math.floorMod(roll, 4); i++) {
            // Each step sets up to forward × up, a quarter turn about forward: forward NORTH with
            // up UP turns up to EAST. floorMod makes a roll of -1 act as 3.
            Vec3 r = Vec3.atLowerCornerOf(forward.getUnitVec3i()).cross(Vec3.atLowerCornerOf(up.getUnitVec3i()));
            up = Direction.getApproximateNearest(r.x, r.y, r.z);
        }
        return new TubeBasis(forward, up);
    }
}
