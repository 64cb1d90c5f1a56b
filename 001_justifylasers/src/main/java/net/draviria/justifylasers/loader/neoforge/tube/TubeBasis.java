/*
 * An orientation built from two perpendicular directions, with right = up × forward. It maps
 * tube-local coordinates (x right, y up, z forward) to world space and back, and gives the same
 * frame as a quaternion and for boxes.
 */
package net.draviria.justifylasers.loader.neoforge.tube;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public record TubeBasis(Direction forward, Direction up) {
  /**
   * Parallel axes would make right a zero vector, so they are rejected.
   */
  public TubeBasis { if (forward.getAxis() == up.getAxis()) throw new IllegalArgumentException("Parallel tube axes"); }
  public Vec3 right() { return Vec3.atLowerCornerOf(up.getUnitVec3i()).cross(Vec3.atLowerCornerOf(forward.getUnitVec3i())); }
  public Vec3 rotate(Vec3 point) { return right().scale(point.x).add(Vec3.atLowerCornerOf(up.getUnitVec3i()).scale(point.y)).add(Vec3.atLowerCornerOf(forward.getUnitVec3i()).scale(point.z)); }
  /**
   * Inverse of rotate, which holds because the three axes are unit length and at right angles.
   */
  public Vec3 local(Vec3 point) { return new Vec3(point.dot(right()), point.dot(Vec3.atLowerCornerOf(up.getUnitVec3i())), point.dot(Vec3.atLowerCornerOf(forward.getUnitVec3i()))); }
  public Direction rotate(Direction dir) { Vec3 vec = rotate(Vec3.atLowerCornerOf(dir.getUnitVec3i())); return Direction.getApproximateNearest(vec.x, vec.y, vec.z); }
  public Quaternionf rotation() { Vec3 rightAxis=right(); return new Quaternionf().setFromNormalized(new Matrix3f().setColumn(0,new Vector3f((float)rightAxis.x,(float)rightAxis.y,(float)rightAxis.z)).setColumn(1,new Vector3f(up.getStepX(),up.getStepY(),up.getStepZ())).setColumn(2,new Vector3f(forward.getStepX(),forward.getStepY(),forward.getStepZ()))); }
  /**
   * Only two corners are rotated. Because the basis turns only in quarter turns they stay opposite
   * corners, and the AABB constructor sorts them into min and max.
   */
  public AABB box(AABB bounds, Vec3 anchor) { return new AABB(rotate(new Vec3(bounds.minX,bounds.minY,bounds.minZ)).add(anchor), rotate(new Vec3(bounds.maxX,bounds.maxY,bounds.maxZ)).add(anchor)); }
  /**
   * A preferred up parallel to forward becomes NORTH for vertical tubes and UP otherwise. Each
   * roll step, taken modulo 4 so negative rolls work, sets up to forward × up; for example forward
   * NORTH, up UP and roll 1 give up EAST.
   */
  public static TubeBasis of(Direction forward, Direction preferred, int roll) { Direction up = preferred.getAxis()==forward.getAxis() ? forward.getAxis()==Direction.Axis.Y ? Direction.NORTH : Direction.UP : preferred; for (int i=0;i<Math.floorMod(roll,4);i++){ Vec3 cross=Vec3.atLowerCornerOf(forward.getUnitVec3i()).cross(Vec3.atLowerCornerOf(up.getUnitVec3i())); up=Direction.getApproximateNearest(cross.x,cross.y,cross.z); } return new TubeBasis(forward, up); }
}
