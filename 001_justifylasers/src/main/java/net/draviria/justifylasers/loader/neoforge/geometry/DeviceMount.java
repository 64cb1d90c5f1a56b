package net.draviria.justifylasers.loader.neoforge.geometry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/**
 * Device mounting orientation: a device's model points up (+Y), and its
 * mount rotates it onto another face.
 */
public final class DeviceMount {
    /** Where a device is mounted: the face its model's plane is put on. */
    public static final EnumProperty<Direction> MOUNT =
            EnumProperty.create("mount", Direction.class);

    /**
     * A state without MOUNT is treated as mounted facing up.
     */
    public static Direction of(BlockState state) {
        return state.hasProperty(MOUNT) ? state.getValue(MOUNT) : Direction.UP;
    }

    /** The local-to-world axis map for a mount. */
    public static Vec3 vector(Vec3 local, Direction mount) {
        // Each case turns model-up (0,1,0) onto the mount face. SOUTH gives (0,0,1), EAST gives
        // (1,0,0) and DOWN gives (0,-1,0).
        return switch (mount) {
            case UP -> local;
            case DOWN -> new Vec3(local.x, -local.y, -local.z);
            case SOUTH -> new Vec3(local.x, -local.z, local.y);
            case NORTH -> new Vec3(local.x, local.z, -local.y);
            case EAST -> new Vec3(local.y, -local.x, local.z);
            case WEST -> new Vec3(-local.y, local.x, local.z);
        };
    }

    /** The mount whose axis map undoes the given mount's map. */
    public static Direction inverse(Direction mounted) {
        // UP and DOWN undo themselves, since DOWN is a half turn. SOUTH and NORTH are opposite
        // quarter turns about X. EAST and WEST are opposite quarter turns about Z.
        return switch (mounted) {
            case NORTH -> Direction.SOUTH;
            case SOUTH -> Direction.NORTH;
            case WEST -> Direction.EAST;
            case EAST -> Direction.WEST;
            default -> mounted;
        };
    }

    /** World delta → mount-local delta. */
    public static Vec3 unrotate(Vec3 world, Direction mount) {
        return vector(world, inverse(mount));
    }

    /** The world direction a model-space unit direction maps to. */
    public static Direction direction(Direction local, Direction mount) {
        Vec3 mapped = vector(Vec3.atLowerCornerOf(local.getUnitVec3i()), mount);
        // A mapped unit axis only swaps and negates components, so the nearest direction is exact.
        return Direction.getApproximateNearest(mapped.x, mapped.y, mapped.z);
    }

    /**
     * The facing of a device placed against a surface: on a floor or ceiling
     * the horizontal facing is kept; on a wall it is the direction model-up
     * takes under the inverse of the surface's mount.
     */
    public static Direction facing(
        Direction normal,
        Direction horizontal
    ) {
        // On a NORTH wall the inverse mount is SOUTH, and UP maps to SOUTH. The facing is
        // therefore the side opposite the normal.
        return normal.getAxis() == Direction.Axis.Y
            ? horizontal
            : direction(Direction.UP, inverse(normal));
    }

    /** A mount-local integer offset in world space. */
    public static BlockPos offset(BlockPos localOffset, Direction mount) {
        Vec3 mapped = vector(Vec3.atLowerCornerOf(localOffset), mount);
        // The mapping only swaps and negates integer components, so the int casts lose nothing.
        return new BlockPos((int) mapped.x, (int) mapped.y, (int) mapped.z);
    }

    /**
     * A point expressed in the device's nominal local frame — block-local
     * coordinates, possibly fractional or outside the block — placed on
     * the world map about the block centre.
     */
    public static Vec3 point(BlockPos pos, Vec3 local, Direction mount) {
        // The point is rotated about the block centre. Take away 0.5 on each axis, rotate, then
        // add the result to the centre.
        return Vec3.atCenterOf(pos).add(vector(local.subtract(0.5, 0.5, 0.5), mount));
    }

    /** World position → the device's mount-local frame. */
    public static Vec3 local(BlockPos pos, Vec3 world, Direction mount) {
        return unrotate(world.subtract(Vec3.atCenterOf(pos)), mount).add(0.5, 0.5, 0.5);
    }

    /**
     * A nominal-local box on the world map, spanned by the images of its
     * two extreme corners.
     */
    public static AABB box(BlockPos pos, AABB local, Direction mount) {
        // Rotation can swap which corner is smaller on an axis. The two-point AABB constructor
        // takes the min and max of each axis, so the box stays valid.
        return new AABB(
                point(pos, new Vec3(local.minX, local.minY, local.minZ), mount),
                point(pos, new Vec3(local.maxX, local.maxY, local.maxZ), mount));
    }

    public static AABB localBox(BlockPos pos, AABB local, Direction mount) {
        return new AABB(
                local(pos, new Vec3(local.minX, local.minY, local.minZ), mount),
                local(pos, new Vec3(local.maxX, local.maxY, local.maxZ), mount));
    }

    /** Mount a block-local voxel shape, box by box. */
    public static VoxelShape shape(VoxelShape local, Direction mount) {
        // UP needs no rotation, and an empty shape has nothing to turn.
        if (mount == Direction.UP || local.isEmpty()) return local;
        VoxelShape world = Shapes.empty();
        for (AABB box : local.toAabbs()) {
            // Shape boxes span 0..1 in block-local space, so BlockPos.ZERO rotates them about
            // (0.5,0.5,0.5).
            world = Shapes.or(world,
                Shapes.create(box(BlockPos.ZERO, box, mount)));
        }
        return world.optimize();
    }

    /** The rotation that turns the upright model onto a mount. */
    public static Quaternionf rotation(Direction mount) {
        // These rotations must match vector(). A quarter turn about X sends +Y to +Z, the same as
        // SOUTH. A negative quarter turn about Z sends +Y to +X, the same as EAST.
        return switch (mount) {
            case UP -> new Quaternionf();
            case DOWN -> new Quaternionf().rotationX((float) Math.PI);
            case SOUTH -> new Quaternionf().rotationX((float) (Math.PI / 2));
            case NORTH -> new Quaternionf().rotationX(-(float) (Math.PI / 2));
            case EAST -> new Quaternionf().rotationZ(-(float) (Math.PI / 2));
            case WEST -> new Quaternionf().rotationZ((float) (Math.PI / 2));
        };
    }

    private DeviceMount() {}
}
