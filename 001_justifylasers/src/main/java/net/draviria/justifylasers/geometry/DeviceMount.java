/*
 * Maps geometry authored for a device standing on a floor (mount UP, local +Y up) onto the block
 * face named by the MOUNT property. vector performs the rotation, and inverse gives the reverse
 * mount so that unrotate and local can undo it. point, box, shape and offset build on vector,
 * using coordinates centred on the block. rotation supplies the matching quaternion for rendering.
 */
package net.draviria.justifylasers.geometry;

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
 * Rotates vectors, boxes, shapes and models of devices mounted on any block face.
 */
public final class DeviceMount {
    public static final EnumProperty<Direction> MOUNT = EnumProperty.create("mount", Direction.class);

    public static Direction of(BlockState state) {
        // Blocks without the property are treated as floor-mounted.
        return state.hasProperty(MOUNT) ? state.getValue(MOUNT) : Direction.UP;
    }

    /**
     * Local +Y ends up pointing along the mount face. With NORTH, (0,1,0) becomes (0,0,-1); with
     * EAST it becomes (1,0,0).
     */
    public static Vec3 vector(Vec3 value, Direction mount) {
        return switch (mount) {
            case UP -> value;
            case DOWN -> new Vec3(value.x, -value.y, -value.z);
            case NORTH -> new Vec3(value.x, value.z, -value.y);
            case SOUTH -> new Vec3(value.x, -value.z, value.y);
            case WEST -> new Vec3(-value.y, value.x, value.z);
            case EAST -> new Vec3(value.y, -value.x, value.z);
        };
    }

    /**
     * Side mounts are quarter turns, so each one's inverse is the opposite side. UP is the
     * identity and DOWN is a half-turn, so both are their own inverse.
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

    /**
     * Moves a mounted device's local vector into the block's unrotated model space.
     */
    public static Vec3 unrotate(Vec3 value, Direction mount) {
        return vector(value, inverse(mount));
    }

    public static Direction direction(Direction value, Direction mount) {
        var rotated = vector(Vec3.atLowerCornerOf(value.getUnitVec3i()), mount);
        // Snaps to the nearest direction to absorb floating-point error in the rotated unit
        // vector.
        return Direction.getApproximateNearest(rotated.x, rotated.y, rotated.z);
    }

    public static Direction facing(Direction mount, Direction floorViewDirection) {
        // Floor and ceiling mounts keep the supplied view direction. For a NORTH wall mount, this
        // computes direction(UP, SOUTH), which is SOUTH.
        return mount.getAxis() == Direction.Axis.Y ? floorViewDirection : direction(Direction.UP, inverse(mount));
    }

    public static BlockPos offset(BlockPos value, Direction mount) {
        var rotated = vector(Vec3.atLowerCornerOf(value), mount);
        // The casts are exact because rotating an integer vector only permutes and negates its
        // components.
        return new BlockPos((int) rotated.x, (int) rotated.y, (int) rotated.z);
    }

    public static Vec3 point(BlockPos pos, Vec3 localPixels, Direction mount) {
        // Local coordinates span 0 to 1 with 0.5 at the centre. For example, (0.5,1,0.5) on a
        // NORTH mount lands on the block centre plus (0,0,-0.5).
        return Vec3.atCenterOf(pos).add(vector(localPixels.subtract(0.5, 0.5, 0.5), mount));
    }

    public static Vec3 local(BlockPos pos, Vec3 world, Direction mount) {
        return unrotate(world.subtract(Vec3.atCenterOf(pos)), mount).add(0.5, 0.5, 0.5);
    }

    public static AABB box(BlockPos pos, AABB localPixels, Direction mount) {
        var min = point(pos, new Vec3(localPixels.minX, localPixels.minY, localPixels.minZ), mount);
        var max = point(pos, new Vec3(localPixels.maxX, localPixels.maxY, localPixels.maxZ), mount);
        // Building an AABB from two corners orders min and max per axis, so corners swapped by the
        // rotation still give a valid box.
        return new AABB(min, max);
    }

    public static AABB localBox(BlockPos pos, AABB worldBox, Direction mount) {
        var first = local(pos, new Vec3(worldBox.minX, worldBox.minY, worldBox.minZ), mount);
        var second = local(pos, new Vec3(worldBox.maxX, worldBox.maxY, worldBox.maxZ), mount);
        return new AABB(first, second);
    }

    public static VoxelShape shape(VoxelShape local, Direction mount) {
        // Each box is rotated about BlockPos.ZERO so the result stays in block-local space, and
        // the rotated boxes are then unioned and optimized.
        if (mount == Direction.UP || local.isEmpty()) return local;
        var result = Shapes.empty();
        for (var box : local.toAabbs())
            result = Shapes.or(result, Shapes.create(box(BlockPos.ZERO, box, mount)));
        return result.optimize();
    }

    public static Quaternionf rotation(Direction mount) {
        return switch (mount) {
            case UP -> new Quaternionf();
            // Each quaternion turns local +Y the same way vector does. For example, NORTH rotates
            // -90 degrees about X, sending +Y to -Z.
            case DOWN -> new Quaternionf().rotationX((float) Math.PI);
            case NORTH -> new Quaternionf().rotationX(-(float) (Math.PI * 0.5));
            case SOUTH -> new Quaternionf().rotationX((float) (Math.PI * 0.5));
            case WEST -> new Quaternionf().rotationZ((float) (Math.PI * 0.5));
            case EAST -> new Quaternionf().rotationZ(-(float) (Math.PI * 0.5));
        };
    }

    private DeviceMount() {
    }
}
