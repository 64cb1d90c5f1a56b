/*
 * Names a gel-paintable surface. A block face is a side plus a depth in 256ths along that side's
 * axis; with a Frame it is an oriented rectangle on a light bridge. origin, u, v and normal define
 * the planar coordinates that point, contains, bounds, circle and overlaps share. circle yields a
 * 64-bit mask of 8x8 cells, which overlaps tests against an entity box. Both read paths go through
 * the validating constructors.
 */
package net.draviria.justifylasers.loader.forge.gel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A square metre of block face or generic bridge plane quantised to 256ths. */
public record GelFace(BlockPos pos, Direction side, int depth, GelFace.Frame frame) {
    /** Oriented square in absolute coordinates. */
    public record Frame(Vec3 origin, Vec3 u, Vec3 v, double width, double height) {
        /**
         * Frames must have a finite origin, unit u and v perpendicular within 1e-6, and width and
         * height in (0, 1.000001]. Anything else, including corrupt network or NBT data, throws.
         */
        public Frame {
            // Normalising the sign of zero keeps frames built from the same geometry equal
            // component by component.
            origin = zero(origin); u = zero(u); v = zero(v);
            if (!Double.isFinite(origin.lengthSqr()) || Math.abs(u.lengthSqr() - 1) > 1.0E-6 || Math.abs(v.lengthSqr() - 1) > 1.0E-6
                || !Double.isFinite(u.lengthSqr() + v.lengthSqr()) || Math.abs(u.dot(v)) > 1.0E-6
                || !Double.isFinite(width + height) || width <= 0 || height <= 0 || width > 1.000001 || height > 1.000001)
                throw new IllegalArgumentException("Invalid gel surface frame");
        }
        /** Replaces negative zero components with positive zero. */
        private static Vec3 zero(Vec3 v) { return new Vec3(v.x == 0 ? 0 : v.x, v.y == 0 ? 0 : v.y, v.z == 0 ? 0 : v.z); }
    }

    public GelFace(BlockPos pos, Direction side, int depth) { this(pos, side, depth, null); }

    public GelFace {
        // Stores an immutable copy so a mutable position passed in cannot change the face later.
        pos = pos.immutable();
        // depth runs 0..256 inclusive. A frame origin must lie within about the block diagonal,
        // squared distance 3.000001, of the block corner.
        if (depth < 0 || depth > 256
            || frame != null && frame.origin().distanceToSqr(Vec3.atLowerCornerOf(pos)) > 3.000001) throw new IllegalArgumentException("Gel plane outside block");
    }

    public static GelFace at(BlockPos pos, Direction side, Vec3 hit) {
        // The hit is measured from the block corner along the side's axis. For example, x = 10.5
        // in block x = 10 gives round(0.5 * 256) = 128.
        int depth = Mth.clamp((int) Math.round(component(hit.subtract(Vec3.atLowerCornerOf(pos)), side.getAxis()) * 256.0),
            0, 256);
        return new GelFace(pos, side, depth);
    }

    public Vec3 normal() { return frame != null ? u().cross(v()) : Vec3.atLowerCornerOf(side.getNormal()); }

    /** Orthonormal in-plane axes, taken from the frame for bridge faces. */
    public Vec3 u() { return frame != null ? frame.u() : side.getAxis() == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0); }

    public Vec3 v() { return frame != null ? frame.v() : side.getAxis() == Direction.Axis.Y ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0); }

    /**
     * A block-face origin is the block corner shifted depth/256 along the side axis. For example,
     * a Y side with depth 256 lies on the block's top plane.
     */
    public Vec3 origin() { return frame != null ? frame.origin() : Vec3.atLowerCornerOf(pos).add(side.getAxis() == Direction.Axis.X
        ? new Vec3(depth / 256.0, 0, 0) : side.getAxis() == Direction.Axis.Y ? new Vec3(0, depth / 256.0, 0) : new Vec3(0, 0, depth / 256.0)); }

    public boolean bridge() { return frame != null; }

    /** Whether local coordinates lie within the face, bounded by the frame size on bridges. */
    public boolean contains(double u, double v) { return u >= 0 && v >= 0 && u <= (frame == null ? 1 : frame.width())
        && v <= (frame == null ? 1 : frame.height()); }

    /** Box enclosing the four corners of the face. */
    public AABB bounds() {
        // d is the corner opposite a, reached by adding the v edge to b. The box is inflated by
        // 0.005.
        Vec3 a = origin(), b = point(frame == null ? 1 : frame.width(), 0), c = point(0, frame == null ? 1 : frame.height()),
            d = b.add(c.subtract(a));
        return new AABB(a, a).minmax(new AABB(b, b)).minmax(new AABB(c, c)).minmax(new AABB(d, d)).inflate(0.005);
    }

    public Vec3 point(double u, double v) { return origin().add(u().scale(u)).add(v().scale(v)); }

    /** Mask of the 8x8 cells whose centres lie within the given radius of a point. */
    public long circle(Vec3 center, double radius) {
        // The centre is projected into face coordinates, and bit y*8+x marks a cell. Cells past a
        // bridge frame's width or height are excluded by contains. For example, centre (0.5, 0.5)
        // with radius 0.1 reaches the four cells whose centres are 0.088 away, bits 27, 28, 35 and
        // 36.
        Vec3 local = center.subtract(origin());
        double cu = local.dot(u()), cv = local.dot(v());
        long mask = 0;
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
            double u = (x + 0.5) / 8.0, v = (y + 0.5) / 8.0,
                du = u - cu, dv = v - cv;
            if (contains(u, v) && du * du + dv * dv <= radius * radius) mask |= 1L << (y * 8 + x);
        }
        return mask;
    }

    /** A surface-local interaction must see its claimed cell and lie on that oriented plane. */
    public boolean overlaps(AABB box, long mask, double slop) {
        Vec3 n = normal(), c = box.getCenter();
        // half is the box's half-extent along the normal, exact for axis-aligned normals.
        double half = (Math.abs(n.x) * (box.maxX - box.minX) + Math.abs(n.y) * (box.maxY - box.minY)
            + Math.abs(n.z) * (box.maxZ - box.minZ)) * 0.5;
        // The box must rest on the plane: its centre sits half above the origin along the normal,
        // within slop.
        if (Math.abs(c.subtract(origin()).dot(n) - half) > slop) return false;
        // Walks the set bits, clearing the lowest one each step.
        for (; mask != 0; mask &= mask - 1) {
            int bit = Long.numberOfTrailingZeros(mask);
            // bit % 8 is the column and bit / 8 the row, matching circle.
            Vec3 p = point((bit % 8 + 0.5) / 8.0, (bit / 8 + 0.5) / 8.0);
            // The 0.063 margin is just over half a cell (0.0625), so a cell centre counts if its
            // cell can touch the box.
            if (p.x >= box.minX - 0.063 && p.x <= box.maxX + 0.063
                && p.y >= box.minY - 0.063 && p.y <= box.maxY + 0.063
                && p.z >= box.minZ - 0.063 && p.z <= box.maxZ + 0.063) return true;
        }
        return false;
    }

    private static double component(Vec3 vector, Direction.Axis axis) { return axis.choose(vector.x, vector.y, vector.z); }

    public void write(FriendlyByteBuf buf) {
        // Layout is position, side byte, depth short and a bridge flag. Only a frame follows the
        // flag.
        buf.writeBlockPos(pos); buf.writeByte(side.get3DDataValue()); buf.writeShort(depth); buf.writeBoolean(bridge());
        if (bridge()) { vector(buf, frame.origin); vector(buf, frame.u); vector(buf, frame.v); buf.writeDouble(frame.width);
            buf.writeDouble(frame.height); }
    }
    public static GelFace read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos(); int side = buf.readUnsignedByte(), depth = buf.readUnsignedShort();
        if (side >= 6) throw new IllegalArgumentException("Invalid gel side");
        // Java evaluates arguments left to right, so origin, u and v are read in the order they
        // were written.
        return new GelFace(pos, Direction.from3DDataValue(side), depth, buf.readBoolean()
            ? new Frame(vector(buf), vector(buf), vector(buf), buf.readDouble(), buf.readDouble()) : null);
    }
    private static Vec3 vector(FriendlyByteBuf buf) { return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()); }
    private static void vector(FriendlyByteBuf buf, Vec3 vector) { buf.writeDouble(vector.x); buf.writeDouble(vector.y); buf.writeDouble(vector.z); }

    public void write(CompoundTag tag) {
        // Depth is stored as a short, which holds the maximum of 256.
        tag.putLong("Pos", pos.asLong()); tag.putByte("Side", (byte) side.get3DDataValue()); tag.putShort("Depth", (short) depth);
        if (bridge()) { CompoundTag f = new CompoundTag(); vector(f, "O", frame.origin); vector(f, "U", frame.u);
            vector(f, "V", frame.v); f.putDouble("W", frame.width); f.putDouble("H", frame.height); tag.put("Bridge", f); }
    }
    public static GelFace read(CompoundTag tag) {
        // The Bridge compound is used only when the key is present. A side byte outside 0..5
        // throws rather than being wrapped.
        CompoundTag f = tag.getCompound("Bridge"); int side = tag.getByte("Side");
        if (side < 0 || side >= 6) throw new IllegalArgumentException("Invalid gel side");
        return new GelFace(BlockPos.of(tag.getLong("Pos")), Direction.from3DDataValue(side), tag.getShort("Depth"),
            tag.contains("Bridge") ? new Frame(vector(f, "O"), vector(f, "U"), vector(f, "V"), f.getDouble("W"), f.getDouble("H")) : null);
    }
    private static Vec3 vector(CompoundTag tag, String key) { return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z")); }
    private static void vector(CompoundTag tag, String key, Vec3 vector) {
        tag.putDouble(key + "X", vector.x); tag.putDouble(key + "Y", vector.y); tag.putDouble(key + "Z", vector.z); }
}
