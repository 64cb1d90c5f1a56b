package net.draviria.justifylasers.portal;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Immutable portal position, orientation and size. */
public record PortalFrame(Vec3 center, Direction face, Direction up, double width, double height, boolean rectangular) {
    /**
     * Matches halfWidth() and halfHeight() of the default 1 by 2 frame: 0.5 - 0.01 and 1.0 - 0.01.
     */
    public static final double HALF_WIDTH = 0.49D;
    public static final double HALF_HEIGHT = 0.99D;
    // Distance of the portal surface in front of the block face it is placed on.
    public static final double SURFACE_OFFSET = 0.012D;

    public PortalFrame {
        // Face and up must lie on different axes, otherwise right() would be a zero vector. Sizes
        // are limited to 1 to 5.
        if (center == null || !Double.isFinite(center.x) || !Double.isFinite(center.y) || !Double.isFinite(center.z)
                || face == null || up == null || face.getAxis() == up.getAxis()
                || !Double.isFinite(width) || !Double.isFinite(height)
                || width < 1.0D || width > 5.0D || height < 1.0D || height > 5.0D) {
            throw new IllegalArgumentException("Invalid portal frame");
        }
    }

    public PortalFrame(Vec3 center, Direction face, Direction up, double width, double height) {
        this(center, face, up, width, height, false);
    }

    public PortalFrame(Vec3 center, Direction face, Direction up) {
        this(center, face, up, 1.0D, 2.0D);
    }

    /** Returns this frame moved by the given offset. */
    public PortalFrame translated(Vec3 delta) {
        return new PortalFrame(center.add(delta), face, up, width, height, rectangular);
    }

    /** Returns a rectangular copy of this frame. */
    public PortalFrame rectangle() {
        return new PortalFrame(center, face, up, width, height, true);
    }

    public double halfWidth() {
        // Inset 0.01 inside the aperture. The outline test and bounds use this, while fitting
        // checks use apertureWidth().
        return width / 2.0D - 0.01D;
    }

    public double halfHeight() {
        return height / 2.0D - 0.01D;
    }

    public double apertureWidth() {
        return width / 2.0D;
    }

    public double apertureHeight() {
        return height / 2.0D;
    }

    public Vec3 normal() {
        return Vec3.atLowerCornerOf(face.getUnitVec3i());
    }

    public Vec3 vertical() {
        return Vec3.atLowerCornerOf(up.getUnitVec3i());
    }

    public Vec3 right() {
        // Up crossed with normal. Example: face NORTH with up UP gives (-1, 0, 0), the viewer's
        // right when looking at the portal.
        return vertical().cross(normal());
    }

    /** Signed distance along the face normal. Exactly zero is on the portal plane. */
    public double distance(Vec3 point) {
        return point.subtract(center).dot(normal());
    }

    /** Converts portal-local right/up/normal coordinates to world space. */
    public Vec3 point(double right, double up, double normal) {
        return center.add(right().scale(right)).add(vertical().scale(up)).add(normal().scale(normal));
    }

    /** Whether the point lies within the portal's elliptical or rectangular outline, shrunk by the inset. */
    public boolean contains(Vec3 point, double inset) {
        Vec3 relative = point.subtract(center);
        double rightLimit = halfWidth() - inset;
        double upLimit = halfHeight() - inset;
        // Guards against division by zero or a negative limit when a large inset swallows the
        // outline.
        if (rightLimit <= 0.0D || upLimit <= 0.0D) {
            return false;
        }
        double rightRatio = relative.dot(right()) / rightLimit;
        double upRatio = relative.dot(vertical()) / upLimit;
        // The small tolerance keeps points exactly on the outline inside despite rounding.
        return rectangular ? Math.max(Math.abs(rightRatio), Math.abs(upRatio)) <= 1.00000001D
                : rightRatio * rightRatio + upRatio * upRatio <= 1.00000001D;
    }

    /** Ray distance to the portal surface, or infinity when the ray misses it. */
    public double intersect(Vec3 start, Vec3 direction, double maximum) {
        double denominator = direction.dot(normal());
        double initialDistance = distance(start);
        // Only rays heading into the front of the portal from in front of (or just on) its plane can hit it.
        if (denominator >= -1.0E-8D || initialDistance < -1.0E-5D) {
            return Double.POSITIVE_INFINITY;
        }
        // Measured in units of direction, which need not be normalized, so maximum uses the same
        // units.
        double distance = -initialDistance / denominator;
        if (distance < 0.0D || distance > maximum) {
            return Double.POSITIVE_INFINITY;
        }
        return contains(start.add(direction.scale(distance)), 0.0D) ? distance : Double.POSITIVE_INFINITY;
    }

    public AABB bounds(double thickness) {
        Vec3 corner = point(-halfWidth(), -halfHeight(), -thickness);
        Vec3 opposite = point(halfWidth(), halfHeight(), thickness);
        return new AABB(corner, opposite);
    }

    /** Maps a vector from this frame to the exit frame, negating the normal and horizontal axes. */
    public Vec3 transformVector(PortalFrame exit, Vec3 relative) {
        // Right and normal are negated and up is kept, so motion into one portal's front leaves
        // through the other's front.
        return exit.right().scale(-relative.dot(right()))
                .add(exit.vertical().scale(relative.dot(vertical())))
                .add(exit.normal().scale(-relative.dot(normal())));
    }

    /** Transforms a world point relative to this frame's center to the matching point at the exit frame. */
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
        // Written only when true; read() defaults to false.
        if (rectangular) {
            tag.putBoolean("Rectangular", true);
        }
        return tag;
    }

    /**
     * Missing Width or Height default to 1 by 2. Missing Face and Up both read as 0, share an
     * axis, and make the constructor throw.
     */
    public static PortalFrame read(CompoundTag tag) {
        return new PortalFrame(
                new Vec3(tag.getDoubleOr("X", 0.0D), tag.getDoubleOr("Y", 0.0D), tag.getDoubleOr("Z", 0.0D)),
                Direction.from3DDataValue(tag.getIntOr("Face", 0)),
                Direction.from3DDataValue(tag.getIntOr("Up", 0)),
                tag.contains("Width") ? tag.getDoubleOr("Width", 0.0D) : 1.0D,
                tag.contains("Height") ? tag.getDoubleOr("Height", 0.0D) : 2.0D,
                tag.getBooleanOr("Rectangular", false));
    }
}
