/*
 * Describes one portal surface as a plane with right, up and outward normal axes, and maps points
 * and vectors from one frame to another. The constructor rejects non-finite centres, missing or
 * parallel directions and sizes outside 1 to 5; translated and rectangle return altered copies.
 * contains and bounds use the inset halfWidth and halfHeight, while the aperture sizes are exact
 * halves. write and read round-trip the fields through a tag.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One portal surface: its centre, facing, up direction and size. The aperture is elliptical unless the
 * rectangular flag is set.
 */
public record PortalFrame(Vec3 center, Direction face, Direction up, double width, double height, boolean rectangular) {
  public static final double HALF_WIDTH = 0.49;
  public static final double HALF_HEIGHT = 0.99;
  public static final double SURFACE_OFFSET = 0.012;
  public PortalFrame {
    // A face and up on the same axis would make right() a zero vector.
    if (center == null || !Double.isFinite(center.x) || !Double.isFinite(center.y)
        || !Double.isFinite(center.z) || face == null || up == null
        || face.getAxis() == up.getAxis() || !Double.isFinite(width) || !Double.isFinite(height)
        || width < 1.0 || width > 5.0 || height < 1.0 || height > 5.0) {
      throw new IllegalArgumentException("Invalid portal frame");
    }
  }

  public PortalFrame(Vec3 center, Direction face, Direction up) {
    this(center, face, up, 1.0, 2.0);
  }

  public PortalFrame(Vec3 center, Direction face, Direction up, double width, double height) {
    this(center, face, up, width, height, false);
  }

  public PortalFrame translated(Vec3 offset) {
    return new PortalFrame(center.add(offset), face, up, width, height, rectangular);
  }

  public PortalFrame rectangle() {
    return new PortalFrame(center, face, up, width, height, true);
  }

  public double halfWidth() {
    return width / 2.0 - 0.01;
  }

  public double halfHeight() {
    return height / 2.0 - 0.01;
  }

  public double apertureWidth() {
    return width / 2.0;
  }

  public double apertureHeight() {
    return height / 2.0;
  }

  public Vec3 normal() {
    return Vec3.atLowerCornerOf(face.getUnitVec3i());
  }

  public Vec3 vertical() {
    return Vec3.atLowerCornerOf(up.getUnitVec3i());
  }

  /**
   * For face NORTH and up UP this gives (-1, 0, 0).
   */
  public Vec3 right() {
    return vertical().cross(normal());
  }

  /**
   * Signed: positive in front of the surface, negative behind it.
   */
  public double distance(Vec3 point) {
    return point.subtract(center).dot(normal());
  }

  public Vec3 point(double x, double y, double z) {
    return center.add(right().scale(x)).add(vertical().scale(y)).add(normal().scale(z));
  }

  /**
   * Coordinates are divided by the margin-reduced half sizes, so the test becomes a unit circle or
   * square; the tiny excess over 1 absorbs rounding.
   */
  public boolean contains(Vec3 point, double margin) {
    Vec3 relative = point.subtract(center);
    double w = halfWidth() - margin;
    double h = halfHeight() - margin;
    if (w <= 0.0 || h <= 0.0) {
      return false;
    }
    double x = relative.dot(right()) / w;
    double y = relative.dot(vertical()) / h;
    return rectangular ? Math.max(Math.abs(x), Math.abs(y)) <= 1.00000001
        : x * x + y * y <= 1.00000001;
  }

  /**
   * Only rays moving into the face and starting no more than 1e-5 behind it count. t is the ray
   * parameter at the plane: distance 0.5 with approach -0.25 gives t = 2, kept if within maximum
   * and inside the aperture.
   */
  public double intersect(Vec3 start, Vec3 direction, double maximum) {
    double approach = direction.dot(normal());
    double distance = distance(start);
    if (approach >= -1.0e-8 || distance < -1.0e-5) {
      return Double.POSITIVE_INFINITY;
    }
    double t = -distance / approach;
    return t >= 0.0 && t <= maximum && contains(start.add(direction.scale(t)), 0.0)
        ? t : Double.POSITIVE_INFINITY;
  }

  public AABB bounds(double depth) {
    Vec3 a = point(-halfWidth(), -halfHeight(), -depth);
    Vec3 b = point(halfWidth(), halfHeight(), depth);
    return new AABB(a, b);
  }

  /**
   * Negating both the right and normal components is a half turn about the vertical, so a vector
   * entering against the entry normal leaves along the exit normal without being mirrored.
   */
  public Vec3 transformVector(PortalFrame exit, Vec3 vector) {
    return exit.right().scale(-vector.dot(right()))
        .add(exit.vertical().scale(vector.dot(vertical())))
        .add(exit.normal().scale(-vector.dot(normal())));
  }

  public Vec3 transformPoint(PortalFrame exit, Vec3 point) {
    return exit.center.add(transformVector(exit, point.subtract(center)));
  }

  public CompoundTag write() {
    CompoundTag tag = new CompoundTag();
    tag.putDouble("X", center.x);
    tag.putDouble("Y", center.y);
    tag.putDouble("Z", center.z);
    tag.putInt("Face", face.get3DDataValue());
    tag.putInt("Up", up.get3DDataValue());
    tag.putDouble("Width", width);
    tag.putDouble("Height", height);
    if (rectangular) {
      tag.putBoolean("Rectangular", true);
    }
    return tag;
  }

  /**
   * Missing Width and Height default to 1 and 2; missing Face and Up both default to the same
   * value, which the constructor rejects with IllegalArgumentException.
   */
  public static PortalFrame read(CompoundTag tag) {
    return new PortalFrame(new Vec3(tag.getDoubleOr("X", 0.0), tag.getDoubleOr("Y", 0.0),
        tag.getDoubleOr("Z", 0.0)),
        Direction.from3DDataValue(tag.getIntOr("Face", 0)),
        Direction.from3DDataValue(tag.getIntOr("Up", 0)),
        tag.contains("Width") ? tag.getDoubleOr("Width", 0.0) : 1.0,
        tag.contains("Height") ? tag.getDoubleOr("Height", 0.0) : 2.0,
        tag.getBooleanOr("Rectangular", false));
  }
}
