/*
 * Converts geometry between a device's local frame, authored as if mounted on the UP face, and the
 * world. Vectors are rotated by exact 90° or 180° component swaps, and inverse picks the mount
 * that undoes each turn. Points, boxes and voxel shapes are rotated about the block center;
 * directions are snapped back to the nearest face. rotation supplies the matching quaternion for
 * rendering. The mount comes from the MOUNT block-state property.
 */
package net.draviria.justifylasers.loader.forge.geometry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/** Rotates geometry defined for an UP mount onto any block face. */
public final class DeviceMount {
    public static final DirectionProperty MOUNT = DirectionProperty.create("mount");

    public static Direction of(BlockState state) {
        // States without the property count as UP mounts.
        return state.hasProperty(MOUNT) ? state.getValue(MOUNT) : Direction.UP;
    }

    /** Rotates a local vector whose UP is normalized to the actual mount normal. */
    public static Vec3 vector(Vec3 local, Direction mount) {
        // Each case maps local up onto the mount normal: NORTH turns (0,1,0) into (0,0,-1), and
        // EAST turns it into (1,0,0).
        return switch (mount) {
            case UP -> local;
            case DOWN -> new Vec3(local.x, -local.y, -local.z);
            case NORTH -> new Vec3(local.x, local.z, -local.y);
            case SOUTH -> new Vec3(local.x, -local.z, local.y);
            case WEST -> new Vec3(-local.y, local.x, local.z);
            case EAST -> new Vec3(local.y, -local.x, local.z);
        };
    }

    /**
     * NORTH and SOUTH undo each other, as do WEST and EAST; UP and DOWN are their own inverses, so
     * DOWN applied twice restores the vector.
     */
    public static Direction inverse(Direction mount) {
        return switch (mount) {
            case NORTH -> Direction.SOUTH;
            case SOUTH -> Direction.NORTH;
            case WEST -> Direction.EAST;
            case EAST -> Direction.WEST;
            default -> mount;
        };
    }

    public static Vec3 unrotate(Vec3 world, Direction mount) {
        return vector(world, inverse(mount));
    }

    public static Direction direction(Direction local, Direction mount) {
        Vec3 normal = vector(Vec3.atLowerCornerOf(local.getNormal()), mount);
        // Snapping to the nearest direction turns the rotated unit normal back into a Direction.
        return Direction.getNearest(normal.x, normal.y, normal.z);
    }

    /**
     * A wall mount rotates UP by the inverse of the wall normal: normal NORTH becomes SOUTH, and
     * (0,1,0) rotated by SOUTH is (0,0,1), so the result is SOUTH.
     */
    public static Direction facing(Direction normal, Direction upright) {
        if (normal.getAxis() == Direction.Axis.Y) {
            return upright;
        }
        Direction local = inverse(normal);
        return direction(Direction.UP, local);
    }

    public static BlockPos offset(BlockPos local, Direction mount) {
        Vec3 rotated = vector(Vec3.atLowerCornerOf(local), mount);
        // The rotations only swap and negate components, so integer offsets stay whole and the
        // casts lose nothing.
        return new BlockPos((int) rotated.x, (int) rotated.y, (int) rotated.z);
    }

    public static Vec3 point(BlockPos origin, Vec3 localOffset, Direction mount) {
        // Local offsets use block units with 0.5 at the center: (0.5,1,0.5) on a NORTH mount
        // becomes (0,0.5,0), rotates to (0,0,-0.5), and lands at the center of the north face.
        return Vec3.atCenterOf(origin).add(vector(localOffset.subtract(0.5, 0.5, 0.5), mount));
    }

    public static Vec3 local(BlockPos origin, Vec3 world, Direction mount) {
        return unrotate(world.subtract(Vec3.atCenterOf(origin)), mount).add(0.5, 0.5, 0.5);
    }

    /**
     * AABB orders each axis's bounds itself, so corners that swap under rotation still form a
     * valid box.
     */
    public static AABB box(BlockPos origin, AABB local, Direction mount) {
        return new AABB(point(origin, new Vec3(local.minX, local.minY, local.minZ), mount),
                point(origin, new Vec3(local.maxX, local.maxY, local.maxZ), mount));
    }

    public static AABB localBox(BlockPos origin, AABB world, Direction mount) {
        return new AABB(local(origin, new Vec3(world.minX, world.minY, world.minZ), mount),
                local(origin, new Vec3(world.maxX, world.maxY, world.maxZ), mount));
    }

    public static VoxelShape shape(VoxelShape local, Direction mount) {
        if (mount == Direction.UP || local.isEmpty()) {
            return local;
        }
        VoxelShape rotated = Shapes.empty();
        for (AABB box : local.toAabbs()) {
            // Each box is rotated about the block at the origin, and the union is optimized once
            // at the end.
            rotated = Shapes.or(rotated, Shapes.create(box(BlockPos.ZERO, box, mount)));
        }
        return rotated.optimize();
    }

    /** Rotation that turns the UP-mounted model onto the given mount face. */
    public static Quaternionf rotation(Direction mount) {
        // Each case agrees with vector: rotating -90° about X for NORTH also carries (0,1,0) to
        // (0,0,-1).
        return switch (mount) {
            case UP -> new Quaternionf();
            case DOWN -> new Quaternionf().rotationX(Mth.PI);
            case NORTH -> new Quaternionf().rotationX(-Mth.HALF_PI);
            case SOUTH -> new Quaternionf().rotationX(Mth.HALF_PI);
            case WEST -> new Quaternionf().rotationZ(Mth.HALF_PI);
            case EAST -> new Quaternionf().rotationZ(-Mth.HALF_PI);
        };
    }

    private DeviceMount() {
    }
}
