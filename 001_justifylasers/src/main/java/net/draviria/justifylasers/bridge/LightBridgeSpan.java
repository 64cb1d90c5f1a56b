package net.draviria.justifylasers.bridge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One straight piece of a light bridge: a sheet {@code width} blocks across and {@code length}
 * long, running along {@code facing} from the emitter row at {@code origin}. The first piece
 * starts at the emitter's front face; a piece after a portal carries the {@link BridgeProjection}
 * it starts from.
 *
 * <p>Points are given as (across, along, height): across 0..width, along 0..length, and height
 * in blocks across the emitter cell along the normal. The sheet's top lies at height 0.5 and it is
 * one sixteenth thick.
 *
 * @param section     0 for a straight emitter, 1 for a corner emitter
 * @param connections bit mask, by 3D data value, of the sides where the emitter touches other
 *                    light-bridge blocks
 * @param lumens      the light the sheet gives, 0 while it is switched off
 */
public record LightBridgeSpan(BlockPos origin, Direction facing, Direction mount, boolean rolled, int rotation,
        int section, int connections, int width, double length, int rgb, int lumens, BridgeProjection projection) {
    public static final double TOP = 0.5, THICKNESS = 0.0625;

    /** Unit normal of the sheet of an emitter: its mount side, turned by rotation eighths about facing. */
    public static Vec3 normal(Direction facing, Direction mount, int rotation) {
        Vec3 forward = Vec3.atLowerCornerOf(facing.getUnitVec3i());
        // A mount along the facing axis gives no sheet plane, so up (or north for vertical beams)
        // stands in.
        Direction base = mount.getAxis() != facing.getAxis() ? mount
                : facing.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP;
        Vec3 up = Vec3.atLowerCornerOf(base.getUnitVec3i());
        double angle = Math.PI / 4.0 * rotation;
        return snap(up.scale(Math.cos(angle)).add(forward.cross(up).scale(Math.sin(angle))));
    }

    /** Unit across vector of an emitter's sheet: right of facing seen from above the sheet. */
    public static Vec3 across(Direction facing, Direction mount, int rotation, boolean rolled) {
        Vec3 across = snap(Vec3.atLowerCornerOf(facing.getUnitVec3i()).cross(normal(facing, mount, rotation)));
        return rolled ? across.reverse() : across;
    }

    // Rounds away the float noise of cos and sin, so quarter turns stay exact.
    private static Vec3 snap(Vec3 v) {
        return new Vec3(Math.round(v.x * 1.0E9) / 1.0E9, Math.round(v.y * 1.0E9) / 1.0E9, Math.round(v.z * 1.0E9) / 1.0E9);
    }

    public Vec3 direction() {
        return Vec3.atLowerCornerOf(facing.getUnitVec3i());
    }

    public Vec3 normal() {
        return projection != null ? projection.normal() : normal(facing, mount, rotation);
    }

    public Vec3 across() {
        return projection != null ? projection.across() : across(facing, mount, rotation, rolled);
    }

    public Vec3 point(double across, double along, double height) {
        Vec3 start = projection != null ? projection.origin()
                : Vec3.atCenterOf(origin).add(direction().scale(0.5)).subtract(across().scale(0.5));
        return start.add(across().scale(across)).add(direction().scale(along)).add(normal().scale(height - TOP));
    }

    public LightBridgeSpan withLength(double value) {
        return new LightBridgeSpan(origin, facing, mount, rolled, rotation, section, connections, width, value, rgb, lumens, projection);
    }

    public boolean active() {
        return lumens > 0;
    }

    /**
     * Solid boxes of the sheet from along 0 to {@code to}. A sheet lying square to the axes is one
     * box; a slanted one is a stair of strips a quarter block wide.
     */
    public List<AABB> boxes(double to) {
        Vec3 n = normal();
        boolean square = Math.abs(n.x) + Math.abs(n.y) + Math.abs(n.z) < 1.0 + 1.0E-6;
        int strips = square ? 1 : (int) Math.ceil(width * 4.0);
        List<AABB> boxes = new ArrayList<>(strips);
        for (int i = 0; i < strips; i++) {
            double a = width * i / (double) strips, b = width * (i + 1) / (double) strips;
            boxes.add(box(a, b, to));
        }
        return boxes;
    }

    /** The box around the whole sheet. */
    public AABB bounds() {
        return box(0, width, length);
    }

    // The box around the sheet's piece from across a to b, along 0 to the given length.
    private AABB box(double a, double b, double to) {
        AABB box = null;
        for (double across : new double[] {a, b})
            for (double height : new double[] {TOP - THICKNESS, TOP}) {
                AABB edge = new AABB(point(across, 0, height), point(across, to, height));
                box = box == null ? edge : box.minmax(edge);
            }
        return box;
    }
}
