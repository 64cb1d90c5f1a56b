/*
 * Identifies one gel square in one of two kinds. An axis-aligned block face is given by pos, side
 * and a depth in 1/256 block steps along the side's axis. When frame is set, the square is an
 * arbitrarily oriented cell on a light bridge. Both kinds expose an origin/u/v basis, so point,
 * bounds, circle and overlaps all work in tangent coordinates. Paint masks are longs with one bit
 * per cell of an 8×8 grid, at bit v*8+u. The buffer and NBT pairs each read fields in the order
 * they were written.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A gel cell on a concrete plane: host block, side and 1/256-block depth along the side's axis. */
public record GelFace(BlockPos pos, Direction side, int depth, Frame frame) {
	/** A freely oriented cell on a light bridge; null for ordinary block faces. */
	public record Frame(Vec3 origin, Vec3 u, Vec3 v, double width, double height) {
		/**
		 * u and v must be unit length and orthogonal within 1e-6, origin must be finite, and width
		 * and height must lie in (0, 1].
		 */
		public Frame {
			origin = zero(origin); u = zero(u); v = zero(v);
			if (!Double.isFinite(origin.lengthSqr()) || Math.abs(u.lengthSqr() - 1) > 1.0E-6
					|| Math.abs(v.lengthSqr() - 1) > 1.0E-6 || !Double.isFinite(u.lengthSqr() + v.lengthSqr())
					|| Math.abs(u.dot(v)) > 1.0E-6 || !Double.isFinite(width + height) || width <= 0 || height <= 0
					|| width > 1.000001 || height > 1.000001)
				throw new IllegalArgumentException("Invalid gel surface frame");
		}

		/** Turns -0 into +0 so equal planes compare equal. */
		private static Vec3 zero(Vec3 v) {
			return new Vec3(v.x == 0 ? 0 : v.x, v.y == 0 ? 0 : v.y, v.z == 0 ? 0 : v.z);
		}
	}

	public GelFace(BlockPos pos, Direction side, int depth) { this(pos, side, depth, null); }

	public GelFace {
		pos = pos.immutable();
		// Depth runs from 0 to 256. A frame origin may lie at most about √3 blocks, one block
		// diagonal, from the block's lower corner.
		if (depth < 0 || depth > 256 || frame != null && frame.origin().distanceToSqr(Vec3.atLowerCornerOf(pos)) > 3.000001)
			throw new IllegalArgumentException("Gel plane outside block");
	}

	public static GelFace at(BlockPos pos, Direction side, Vec3 point) {
		// The point's offset along the side's axis is scaled by 256. An offset of 0.5 gives depth
		// 128, and the result is clamped to 0–256.
		return new GelFace(pos, side, Mth.clamp((int) Math.round(component(point.subtract(Vec3.atLowerCornerOf(pos)), side.getAxis()) * 256), 0, 256));
	}

	public Vec3 normal() {
		// Block faces use the side's own unit vector, so the normal points outward even where u ×
		// v would point inward.
		return frame != null ? u().cross(v()) : Vec3.atLowerCornerOf(side.getUnitVec3i());
	}

	public Vec3 u() {
		// X sides span z and y, Y sides span x and z, and Z sides span x and y.
		return frame != null ? frame.u()
				: side.getAxis() == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
	}

	public Vec3 v() {
		return frame != null ? frame.v()
				: side.getAxis() == Direction.Axis.Y ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
	}

	public Vec3 origin() {
		return frame != null ? frame.origin()
				: Vec3.atLowerCornerOf(pos).add(side.getAxis() == Direction.Axis.X ? new Vec3(depth / 256.0, 0, 0)
				: side.getAxis() == Direction.Axis.Y ? new Vec3(0, depth / 256.0, 0)
				: new Vec3(0, 0, depth / 256.0));
	}

	public boolean bridge() { return frame != null; }

	/**
	 * Block faces accept the closed range [0, 1] on both tangents.
	 */
	public boolean contains(double tangentU, double tangentV) {
		return tangentU >= 0 && tangentV >= 0
				&& tangentU <= (frame == null ? 1 : frame.width()) && tangentV <= (frame == null ? 1 : frame.height());
	}

	public AABB bounds() {
		Vec3 a = origin(), b = point(frame == null ? 1 : frame.width(), 0),
				c = point(0, frame == null ? 1 : frame.height()), d = b.add(c.subtract(a));
		// Corners a, b and c plus d = b + c − a outline the parallelogram. The 0.005 inflation
		// gives a flat face a nonzero thickness.
		return new AABB(a, a).minmax(new AABB(b, b)).minmax(new AABB(c, c)).minmax(new AABB(d, d)).inflate(.005);
	}

	public Vec3 point(double tangentU, double tangentV) {
		return origin().add(u().scale(tangentU)).add(v().scale(tangentV));
	}

	/** Mask of the 8×8 face cells whose centers lie within radius of the point's projection onto the face. */
	public long circle(Vec3 point, double radius) {
		long cells = 0;
		Vec3 local = point.subtract(origin());
		double sampleU = local.dot(u()), sampleV = local.dot(v());
		for (int v = 0; v < 8; v++) for (int u = 0; u < 8; u++) {
			// Cell centres sit at (i + 0.5)/8. A point projecting to (0.5, 0.5) with radius 0.1
			// reaches centres 0.4375 and 0.5625 at distance about 0.088, setting bits 27, 28, 35
			// and 36.
			double cu = (u + .5) / 8, cv = (v + .5) / 8, du = cu - sampleU, dv = cv - sampleV;
			if (contains(cu, cv) && du * du + dv * dv <= radius * radius) cells |= 1L << (v * 8 + u);
		}
		return cells;
	}

	public boolean overlaps(AABB body, long cells, double tolerance) {
		Vec3 faceNormal = normal();
		Vec3 bodyCenter = body.getCenter();
		// Half the body's extent along the normal. The next check needs the body's near side to
		// rest within tolerance of the plane, on the normal side.
		double radius = (Math.abs(faceNormal.x) * (body.maxX - body.minX)
				+ Math.abs(faceNormal.y) * (body.maxY - body.minY)
				+ Math.abs(faceNormal.z) * (body.maxZ - body.minZ)) * .5;
		if (Math.abs(bodyCenter.subtract(origin()).dot(faceNormal) - radius) > tolerance) return false;
		while (cells != 0) {
			int cell = Long.numberOfTrailingZeros(cells);
			// Clears the lowest set bit just read, so each painted cell is visited once.
			cells &= cells - 1;
			Vec3 p = point((cell % 8 + .5) / 8, (cell / 8 + .5) / 8);
			// A cell counts when its centre lies within 0.063, about half a cell, of the body box.
			if (p.x >= body.minX - .063 && p.x <= body.maxX + .063
					&& p.y >= body.minY - .063 && p.y <= body.maxY + .063
					&& p.z >= body.minZ - .063 && p.z <= body.maxZ + .063) return true;
		}
		return false;
	}

	private static double component(Vec3 v, Direction.Axis axis) { return axis.choose(v.x, v.y, v.z); }

	public void write(FriendlyByteBuf buf) {
		buf.writeBlockPos(pos); buf.writeByte(side.get3DDataValue()); buf.writeShort(depth);
		buf.writeBoolean(bridge());
		if (bridge()) { vector(buf, frame.origin); vector(buf, frame.u); vector(buf, frame.v); buf.writeDouble(frame.width); buf.writeDouble(frame.height); }
	}

	public static GelFace read(FriendlyByteBuf buf) {
		BlockPos pos = buf.readBlockPos();
		int side = buf.readUnsignedByte();
		int depth = buf.readUnsignedShort();
		// Side values of 6 or more are rejected before the Direction lookup.
		if (side >= 6) throw new IllegalArgumentException("Invalid gel side");
		// Frame fields are read in write order: origin, u, v, width, height. Java evaluates
		// arguments left to right.
		return new GelFace(pos, Direction.from3DDataValue(side), depth, buf.readBoolean()
				? new Frame(vector(buf), vector(buf), vector(buf), buf.readDouble(), buf.readDouble()) : null);
	}

	private static Vec3 vector(FriendlyByteBuf buf) { return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()); }

	private static void vector(FriendlyByteBuf buf, Vec3 v) { buf.writeDouble(v.x); buf.writeDouble(v.y); buf.writeDouble(v.z); }

	public void write(CompoundTag tag) {
		tag.putLong("Pos", pos.asLong()); tag.putByte("Side", (byte) side.get3DDataValue()); tag.putShort("Depth", (short) depth);
		if (bridge()) { CompoundTag f = new CompoundTag(); vector(f, "O", frame.origin); vector(f, "U", frame.u); vector(f, "V", frame.v); f.putDouble("W", frame.width); f.putDouble("H", frame.height); tag.put("Bridge", f); }
	}

	public static GelFace read(CompoundTag tag) {
		CompoundTag f = tag.getCompoundOrEmpty("Bridge");
		int side = tag.getByteOr("Side", (byte) 0);
		if (side < 0 || side >= 6) throw new IllegalArgumentException("Invalid gel side");
		// A missing Bridge compound gives a null frame, and missing Pos, Side or Depth read as 0.
		return new GelFace(BlockPos.of(tag.getLongOr("Pos", 0)), Direction.from3DDataValue(side), tag.getShortOr("Depth", (short) 0),
				tag.contains("Bridge") ? new Frame(vector(f, "O"), vector(f, "U"), vector(f, "V"), f.getDoubleOr("W", 0), f.getDoubleOr("H", 0)) : null);
	}

	private static Vec3 vector(CompoundTag tag, String prefix) {
		return new Vec3(tag.getDoubleOr(prefix + "X", 0), tag.getDoubleOr(prefix + "Y", 0), tag.getDoubleOr(prefix + "Z", 0));
	}

	private static void vector(CompoundTag tag, String prefix, Vec3 v) {
		tag.putDouble(prefix + "X", v.x); tag.putDouble(prefix + "Y", v.y); tag.putDouble(prefix + "Z", v.z);
	}
}
