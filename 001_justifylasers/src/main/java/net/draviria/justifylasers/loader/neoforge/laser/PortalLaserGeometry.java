/*
 * Builds the per-facing collision shapes for the portal laser block from boxes modelled facing
 * north. rotate maps a unit-cube point from the north frame to a given facing, and shapes rotates
 * each box's two corners, unions the boxes and optimizes them into one shape per Direction.
 */
package net.draviria.justifylasers.loader.neoforge.laser;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PortalLaserGeometry {
    private PortalLaserGeometry() {}

    public static Vec3 rotate(Vec3 p, Direction facing) {
        return switch (facing) {
            case NORTH -> p;
            case SOUTH -> new Vec3(1 - p.x, p.y, 1 - p.z);
            case EAST -> new Vec3(1 - p.z, p.y, p.x);
            case WEST -> new Vec3(p.z, p.y, 1 - p.x);
            case UP -> new Vec3(p.x, 1 - p.z, p.y);
            case DOWN -> new Vec3(p.x, p.z, 1 - p.y);
        };
    }

    public static Map<Direction, VoxelShape> shapes(boolean emitter, boolean relay) {
        List<AABB> parts = new ArrayList<>();
        parts.add(new AABB(0, 0, .92, 1, 1, 1));
        // Front face of the inner box: emitter takes precedence when both flags are set, and relay
        // reaches furthest forward, to z .41.
        parts.add(new AABB(.13, .13, emitter ? .651 : relay ? .41 : .764, .87, .87, .94));
        EnumMap<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction f : Direction.values()) {
            VoxelShape s = Shapes.empty();
            // Rotating can swap which corner is smaller on an axis; the AABB constructor reorders
            // the coordinates into min and max.
            for (AABB b : parts) s = Shapes.or(s, Shapes.create(new AABB(rotate(new Vec3(b.minX, b.minY, b.minZ), f),
                    rotate(new Vec3(b.maxX, b.maxY, b.maxZ), f))));
            out.put(f, s.optimize());
        }
        return out;
    }
}
