/*
 * Builds a multi-block laser emitter as a grid of cells of one block, each tagged with FACING and
 * a PART index that places it relative to the origin cell. part turns an index into a position and
 * origin reverses that, so any cell can find the whole array; bounds, back, inputs and powered all
 * walk these positions. getStateForPlacement checks every cell first, setPlacedBy fills cells 1
 * onward on the server, and onRemove clears the rest of the array when one cell goes. Subclasses
 * fix size and depth through the constructor.
 */
package net.draviria.justifylasers.block;

import java.util.ArrayList;
import java.util.function.Function;

import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.redstone.RedstoneSides;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A square laser emitter of side 1-3 and depth up to 3 blocks, facing any
 * direction. Every cell is a part block; part 0 is the origin.
 */
public abstract class SquareEmitterBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * The range 0..26 covers the 27 cells of the largest array, 3×3×3.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 26);

    private final int size;
    private final double depth;
    private final VoxelShape[][] shapes;

    protected SquareEmitterBlock(BlockBehaviour.Properties settings,
            Function<BlockBehaviour.Properties, ? extends LaserBlock> factory,
            int size, double depth) {
        super(settings, factory);
        if (size < 1 || size > 3 || depth <= 0 || depth > 3) {
            throw new IllegalArgumentException("Invalid emitter footprint");
        }
        this.size = size;
        this.depth = depth;
        // Each facing gets one shape per layer, and the last layer is only as thick as the
        // leftover depth. For example, depth 2.5 gives layers of thickness 1, 1 and 0.5.
        shapes = new VoxelShape[6][(int) Math.ceil(depth)];
        for (Direction face : Direction.values()) {
            for (int layer = 0; layer < shapes[0].length; layer++) {
                shapes[face.ordinal()][layer] = shape(face, Math.min(1, depth - layer));
            }
        }
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.DOWN).setValue(PART, 0));
    }

    public int size() {
        return size;
    }

    public double depth() {
        return depth;
    }

    public int parts() {
        // Depth is rounded up to whole layers, so size 2 with depth 2.5 gives 2·2·3 = 12 cells.
        return size * size * (int) Math.ceil(depth);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    public static Direction across(Direction face) {
        // The grid spans fixed world axes. For an east or west facing it runs south; for any other
        // facing it runs east. Either way it never runs along the facing itself.
        return face.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    public static Direction up(Direction face) {
        // Vertical facings use south as the grid's second axis; all others use up. Together with
        // across, this gives two distinct axes that both cross the facing.
        return face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
    }

    /** Block position of a part; index runs across, then up, then out front. */
    public BlockPos part(BlockPos root, Direction face, int index) {
        // For size 3 and index 14: 14 % 3 = 2 cells across, 14 / 3 % 3 = 1 up, and 14 / 9 = 1
        // layer out from the root.
        return root.relative(across(face), index % size)
                .relative(up(face), index / size % size)
                .relative(face, index / (size * size));
    }

    public static BlockPos origin(BlockPos cell, BlockState state) {
        int n = ((SquareEmitterBlock) state.getBlock()).size();
        int index = state.getValue(PART);
        Direction face = state.getValue(FACING);
        // This undoes part() by subtracting the cell's own offsets. (-index) / (n*n) truncates
        // toward zero, so it equals -(index / (n*n)).
        return cell.relative(across(face), -(index % n))
                .relative(up(face), -(index / n % n))
                .relative(face, -index / (n * n));
    }

    /** Center of the back face of the array's first layer. */
    public Vec3 back(BlockPos root, Direction face) {
        // The point moves half the grid span across and up, then half a block against the facing.
        // For size 3 that is one block across and one up from the root's centre, then the back
        // face of that middle cell.
        return Vec3.atCenterOf(root)
                .add(Vec3.atLowerCornerOf(across(face).getUnitVec3i()).scale((size - 1) / 2.0))
                .add(Vec3.atLowerCornerOf(up(face).getUnitVec3i()).scale((size - 1) / 2.0))
                .subtract(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
    }

    public RedstoneSides inputs(Level level, BlockPos root, Direction face) {
        // Every cell's position is handed to RedstoneSides.sample as one list.
        var cells = new ArrayList<BlockPos>(parts());
        for (int i = 0; i < parts(); i++) {
            cells.add(part(root, face, i));
        }
        return RedstoneSides.sample(level, cells);
    }

    public boolean powered(Level level, BlockPos root, Direction face) {
        for (int i = 0; i < parts(); i++) {
            // A single cell with a neighbour signal powers the whole emitter, and the scan stops
            // at the first one.
            if (level.hasNeighborSignal(part(root, face, i))) {
                return true;
            }
        }
        return false;
    }

    public AABB bounds(BlockPos root, Direction face) {
        // The last part has the highest offset on all three axes, so it and the root are opposite
        // corners of the array's box.
        return new AABB(root).minmax(new AABB(part(root, face, parts() - 1)));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        Level level = context.getLevel();
        // Every cell is checked before anything is returned. One blocked cell returns null and
        // cancels placement: outside build height or the world border, unloaded, not replaceable,
        // not allowed for the placing player, or colliding with an entity using that part's shape.
        // The clicked position becomes the root, and the array grows out from the clicked face.
        for (int i = 0; i < parts(); i++) {
            BlockPos pos = part(context.getClickedPos(), face, i);
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.hasChunkAt(pos) || !level.getBlockState(pos).canBeReplaced(context)
                    || context.getPlayer() != null && !level.mayInteract(context.getPlayer(), pos)
                    || !level.isUnobstructed(defaultBlockState().setValue(FACING, face)
                    .setValue(PART, i), pos, CollisionContext.empty())) {
                return null;
            }
        }
        // Only the part-0 state is placed here; setPlacedBy sets the other cells afterwards.
        return defaultBlockState().setValue(FACING, face);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server fills the other cells, and only when the origin itself was placed. Flag
        // 3 sends each new cell to clients.
        if (!level.isClientSide() && state.getValue(PART) == 0) {
            for (int i = 1; i < parts(); i++) {
                level.setBlock(part(pos, state.getValue(FACING), i), state.setValue(PART, i), 3);
            }
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The layer is part / (size·size), clamped to the last shape layer. For example, size 2
        // and part 9 gives layer 2.
        return shapes[state.getValue(FACING).ordinal()][Math.min(shapes[0].length - 1,
                state.getValue(PART) / (size * size))];
    }

    private static VoxelShape shape(Direction face, double thickness) {
        return switch (face) {
            case UP -> Shapes.box(0, 0, 0, 1, thickness, 1);
            case DOWN -> Shapes.box(0, 1 - thickness, 0, 1, 1, 1);
            case NORTH -> Shapes.box(0, 0, 1 - thickness, 1, 1, 1);
            case SOUTH -> Shapes.box(0, 0, 0, 1, 1, thickness);
            case EAST -> Shapes.box(0, 0, 0, thickness, 1, 1);
            case WEST -> Shapes.box(1 - thickness, 0, 0, 1, 1, 1);
        };
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        super.onRemove(state, level, pos, next, moved);
        if (level.isClientSide() || state.getBlock() == next.getBlock()) {
            return;
        }

        // Removing one cell clears the other cells of the same emitter,
        // unless the origin is already gone.
        BlockPos root = origin(pos, state);
        // A cell other than the root stops once the root no longer holds this block. This keeps
        // cleanup that started from the root's removal from re-walking the array for every cell.
        if (!pos.equals(root) && !level.getBlockState(root).is(this)) {
            return;
        }
        for (int i = 0; i < parts(); i++) {
            BlockPos other = part(root, state.getValue(FACING), i);
            if (other.equals(pos)) {
                continue;
            }
            BlockState otherState = level.getBlockState(other);
            // A cell is cleared only if its facing and part index match its slot, so an adjacent
            // emitter of the same block keeps its cells.
            if (otherState.is(this) && otherState.getValue(FACING) == state.getValue(FACING)
                    && otherState.getValue(PART) == i) {
                level.setBlock(other, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}
