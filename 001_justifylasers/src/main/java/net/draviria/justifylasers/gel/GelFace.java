/*
 * Describes where gel sits: either an axis-aligned square inside one block, placed along the
 * side's axis at a depth in 1/256 steps, or a tilted bridge plane given by an explicit orthonormal
 * frame. Both kinds share local (u, v) plane coordinates through origin, u, v and point. circle
 * uses them to turn a world-space splash into an 8×8 cell mask, and overlaps tests a body against
 * the masked cells. The record round-trips through network buffers and NBT, and both readers
 * rebuild it through the validating constructors.
 */
package net.draviria.justifylasers.gel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Gel resting on one block face, or on a bridge plane described by a frame. */
public record GelFace(BlockPos pos, Direction side, int depth, Frame frame) {
	public record Frame(Vec3 origin, Vec3 u, Vec3 v, double width, double height) {
		public Frame {
			// Replaces -0.0 components with 0.0, since -0.0 == 0 is true, so signed zeros never
			// reach the stored vectors.
			origin = zero(origin); u = zero(u); v = zero(v);
			// The isFinite checks are needed because every comparison with NaN is false, so a NaN
			// axis or size would otherwise pass the length, dot and range tests.
			if (!Double.isFinite(origin.lengthSqr()) || Math.abs(u.lengthSqr() - 1) > 1.0E-6 || Math.abs(v.lengthSqr() - 1) > 1.0E-6
				|| !Double.isFinite(u.lengthSqr() + v.lengthSqr()) || Math.abs(u.dot(v)) > 1.0E-6
				|| !Double.isFinite(width + height) || width <= 0 || height <= 0 || width > 1.000001 || height > 1.000001)
				throw new IllegalArgumentException("Invalid gel surface frame");
		}
		private static Vec3 zero(Vec3 v) { return new Vec3(v.x == 0 ? 0.0 : v.x, v.y == 0 ? 0.0 : v.y, v.z == 0 ? 0.0 : v.z); }
	}
	public GelFace(BlockPos pos, Direction side, int depth) { this(pos, side, depth, null); }

	public GelFace {
		// Stores an immutable copy, so a mutable position passed in cannot later move this face.
		pos = pos.immutable();
		// Depth spans 0..256, that is 0 to 1 block; a bridge origin must lie within about √3, the
		// block diagonal, of the block's lower corner.
		if (depth < 0 || depth > 256 || frame != null && frame.origin().distanceToSqr(Vec3.atLowerCornerOf(pos)) > 3.000001)
			throw new IllegalArgumentException("Gel plane outside block");
	}

	/** Quantises the point's offset along the side's axis to a depth in 1/256 steps. */
	public static GelFace at(BlockPos pos, Direction side, Vec3 point) {
		// Example: pos y=64, side UP and point y=64.5 give an offset of 0.5, and 0.5×256 = 128;
		// points past either face clamp to 0 or 256.
		return new GelFace(pos, side, Mth.clamp((int)Math.round(component(point.subtract(Vec3.atLowerCornerOf(pos)), side.getAxis()) * 256), 0, 256));
	}

	/**
	 * Bridges use u × v; axis faces use the side's unit vector, whose sign follows the side even
	 * though the plane's position comes only from depth.
	 */
	public Vec3 normal() { return frame != null ? u().cross(v()) : Vec3.atLowerCornerOf(side.getUnitVec3i()); }

	/** Local axes of the plane. */
	public Vec3 u() { return frame != null ? frame.u() : side.getAxis() == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0); }
	public Vec3 v() { return frame != null ? frame.v() : side.getAxis() == Direction.Axis.Y ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0); }

	/** World coordinate of local (0,0) on the plane. */
	public Vec3 origin() {
		// Depth moves the plane from the block's lower corner along the side's axis; for example,
		// depth 256 on an X side puts it at x+1.
		return frame != null ? frame.origin() : Vec3.atLowerCornerOf(pos).add(side.getAxis() == Direction.Axis.X ? new Vec3(depth / 256.0,0,0) : side.getAxis() == Direction.Axis.Y ? new Vec3(0,depth / 256.0,0) : new Vec3(0,0,depth / 256.0));
	}

	public boolean bridge() { return frame != null; }
	/**
	 * The range is inclusive: the unit square for axis faces, width by height for bridges.
	 */
	public boolean contains(double x, double y) { return x >= 0 && y >= 0 && x <= (frame == null ? 1 : frame.width()) && y <= (frame == null ? 1 : frame.height()); }
	public AABB bounds() {
		// d completes the parallelogram opposite a; the small inflate gives the flat plane a
		// nonzero thickness along its normal.
		Vec3 a = origin(), b = point(frame == null ? 1 : frame.width(), 0), c = point(0, frame == null ? 1 : frame.height()), d = b.add(c.subtract(a));
		return new AABB(a, a).minmax(new AABB(b, b)).minmax(new AABB(c, c)).minmax(new AABB(d, d)).inflate(5.0E-3);
	}

	/**
	 * The parameters shadow the axis methods, hence this.v().
	 */
	public Vec3 point(double u, double v) { return origin().add(u().scale(u)).add(this.v().scale(v)); }

	/** 8×8 bit mask of the cells whose centres lie within radius of the point on the plane. */
	public long circle(Vec3 center, double radius) {
		// Projects the centre into the plane's local coordinates; cells are fixed at 1/8 local
		// unit, so a narrower bridge drops the cells beyond its width or height.
		Vec3 p = center.subtract(origin());
		double u = p.dot(u()), v = p.dot(v());
		long mask = 0;
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				double sx = (x + .5) / 8, sy = (y + .5) / 8, dx = sx - u, dy = sy - v;
				// The bit index is y*8+x; for example, local centre (0.5,0.5) with radius 0.1
				// reaches the four cell centres at 0.4375/0.5625 (squared distance 0.0078 ≤ 0.01),
				// setting bits 27, 28, 35 and 36.
				if (contains(sx, sy) && dx * dx + dy * dy <= radius * radius) mask |= 1L << y * 8 + x;
			}
		}
		return mask;
	}

	/** Whether the body rests on the plane within tolerance and any masked cell centre lies near it. */
	public boolean overlaps(AABB body, long mask, double thickness) {
		Vec3 normal = normal();
		Vec3 center = body.getCenter();
		// Half the box's extent along the normal, exact for axis-aligned normals.
		double half = (Math.abs(normal.x) * (body.maxX - body.minX) + Math.abs(normal.y) * (body.maxY - body.minY)
			+ Math.abs(normal.z) * (body.maxZ - body.minZ)) * .5;
		// The centre's signed distance above the plane minus that half-extent is the gap under the
		// body; plane y=64 with body minY 64 and height 1.8 gives 0.9 - 0.9 = 0. A body behind the
		// plane gets a negative gap and fails.
		if (Math.abs(center.subtract(origin()).dot(normal) - half) > thickness) return false;
		while (mask != 0) {
			int bit = Long.numberOfTrailingZeros(mask);
			// Clears the lowest set bit, so each masked cell is visited once.
			mask &= mask - 1;
			Vec3 p = point((bit % 8 + .5) / 8, (bit / 8 + .5) / 8);
			// Returns on the first cell centre inside the body box widened by 0.063, just over
			// half a cell's 0.125 width.
			if (p.x >= body.minX - 0.063 && p.x <= body.maxX + 0.063
				&& p.y >= body.minY - 0.063 && p.y <= body.maxY + 0.063
				&& p.z >= body.minZ - 0.063 && p.z <= body.maxZ + 0.063) return true;
		}
		return false;
	}

	private static double component(Vec3 v, Direction.Axis axis) { return axis.choose(v.x, v.y, v.z); }

	public void write(FriendlyByteBuf buf) {
	 // Field order here must match read: pos, side, depth, bridge flag, then origin, u, v, width,
	 // height.
	 buf.writeBlockPos(pos); buf.writeByte(side.get3DDataValue()); buf.writeShort(depth); buf.writeBoolean(bridge());
	 if (bridge()) { vector(buf, frame.origin); vector(buf, frame.u); vector(buf, frame.v); buf.writeDouble(frame.width); buf.writeDouble(frame.height); }
	}
	public static GelFace read(FriendlyByteBuf buf) {
	 BlockPos p = buf.readBlockPos(); int s = buf.readUnsignedByte(), d = buf.readUnsignedShort();
	 // Unsigned reads keep s within 0..255, so only the upper bound needs checking; the
	 // constructor range-checks depth.
	 if (s >= 6) throw new IllegalArgumentException("Invalid gel side");
	 // Java evaluates arguments left to right, so the vectors and sizes are read in the order
	 // write emitted them.
	 return new GelFace(p, Direction.from3DDataValue(s), d, buf.readBoolean() ? new Frame(vector(buf), vector(buf), vector(buf), buf.readDouble(), buf.readDouble()) : null);
	}
	private static Vec3 vector(FriendlyByteBuf buf) { return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()); }
	private static void vector(FriendlyByteBuf buf, Vec3 v) { buf.writeDouble(v.x); buf.writeDouble(v.y); buf.writeDouble(v.z); }

	public void write(CompoundTag tag) {
	 // The short cast is lossless because depth is at most 256.
	 tag.putLong("Pos", pos.asLong()); tag.putByte("Side", (byte)side.get3DDataValue()); tag.putShort("Depth", (short)depth);
	 if (bridge()) { CompoundTag f = new CompoundTag(); vector(f, "O", frame.origin); vector(f, "U", frame.u); vector(f, "V", frame.v); f.putDouble("W", frame.width); f.putDouble("H", frame.height); tag.put("Bridge", f); }
	}
	public static GelFace read(CompoundTag tag) {
	 // Missing keys fall back to zero values.
	 CompoundTag f = tag.getCompoundOrEmpty("Bridge"); int s = tag.getByteOr("Side", (byte)0);
	 if (s < 0 || s >= 6) throw new IllegalArgumentException("Invalid gel side");
	 // The Bridge key alone decides bridge mode; a Bridge compound missing its axes yields zero
	 // vectors, which Frame rejects.
	 return new GelFace(BlockPos.of(tag.getLongOr("Pos", 0L)), Direction.from3DDataValue(s), tag.getShortOr("Depth", (short)0), tag.contains("Bridge") ? new Frame(vector(f, "O"), vector(f, "U"), vector(f, "V"), f.getDoubleOr("W", 0.0), f.getDoubleOr("H", 0.0)) : null);
	}
	private static Vec3 vector(CompoundTag f, String p) { return new Vec3(f.getDoubleOr(p + "X", 0.0), f.getDoubleOr(p + "Y", 0.0), f.getDoubleOr(p + "Z", 0.0)); }
	/**
	 * Keys are the prefix plus an axis letter, for example OX, OY and OZ.
	 */
	private static void vector(CompoundTag f, String p, Vec3 v) { f.putDouble(p + "X", v.x); f.putDouble(p + "Y", v.y); f.putDouble(p + "Z", v.z); }
}
