/*
 * Builds a collision shape for each facing of a laser block: a back plate plus an inner box whose
 * front depth depends on emitter or relay mode, turned to each of the six directions by rotate.
 */
package net.draviria.justifylasers.laser;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PortalLaserGeometry {
    private PortalLaserGeometry() {}

    /**
     * NORTH is the identity, and every case keeps points inside the unit cube; for example, SOUTH
     * sends (0.2, 0.5, 0.92) to (0.8, 0.5, 0.08).
     */
    public static Vec3 rotate(Vec3 p, Direction d) {
        return switch (d) {
            case NORTH -> p;
            case SOUTH -> new Vec3(1 - p.x, p.y, 1 - p.z);
            case EAST -> new Vec3(1 - p.z, p.y, p.x);
            case WEST -> new Vec3(p.z, p.y, 1 - p.x);
            case UP -> new Vec3(p.x, 1 - p.z, p.y);
            case DOWN -> new Vec3(p.x, p.z, 1 - p.y);
        };
    }

    public static java.util.Map<Direction, VoxelShape> shapes(boolean emitter, boolean relay) {
        ArrayList<AABB> parts = new ArrayList<>();
        parts.add(new AABB(0, 0, .920, 1, 1, 1));
        double f = emitter ? .651 : relay ? .410 : .764;
        parts.add(new AABB(.13, .13, f, .87, .87, .940));
        // Rotated corners can swap min and max on an axis, which the AABB constructor sorts; each
        // direction's boxes are unioned and optimised into one shape.
        EnumMap<Direction, VoxelShape> map = new EnumMap<>(Direction.class); for (Direction d : Direction.values()) { VoxelShape s = Shapes.empty(); for (AABB b : parts) s = Shapes.or(s, Shapes.create(new AABB(rotate(new Vec3(b.minX, b.minY, b.minZ), d), rotate(new Vec3(b.maxX, b.maxY, b.maxZ), d)))); map.put(d, s.optimize()); } return map;
    }
}
