/*
 * Provides the shared logic for emitters built from identical cells, laid out as a square repeated
 * in layers along the clicked face. Each cell's state stores the face and its own part index, so
 * any cell can work back to the origin and from there reach every other cell. Placement checks
 * every cell before it succeeds, then the origin fills in the rest. Removing one cell clears the
 * others. The helpers for positions, bounds, centre and redstone input all walk or invert that
 * same index layout.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import java.util.ArrayList;
import java.util.function.Function;

import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.redstone.RedstoneSides;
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
 * An emitter occupying a size×size square of cells starting at its origin cell, {@code depth}
 * layers deep (a fractional depth makes the last layer partial). FACING is the clicked face and
 * PART the cell's index within {@link #part}; removing any cell removes the rest of the emitter.
 */
public abstract class SquareEmitterBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /** Index within the emitter: across, then up, then layer along FACING. Top value covers 3×3×3. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 26);

    private final int size;
    private final double depth;
    /**
     * Built once in the constructor so getShape only looks a shape up.
     */
    private final VoxelShape[][] shapes; // [facing][layer]

    protected SquareEmitterBlock(BlockBehaviour.Properties settings,
            Function<BlockBehaviour.Properties, ? extends LaserBlock> factory, int size, double depth) {
        super(settings, factory);
        // These limits keep parts() at 27 or fewer, inside PART's range of 0 to 26; zero or
        // negative depth is rejected.
        if (size < 1 || size > 3 || depth <= 0 || depth > 3) {
            throw new IllegalArgumentException("Invalid emitter footprint");
        }
        this.size = size;
        this.depth = depth;
        // There is one shape per layer: ceil(depth) layers, each min(1, depth - layer) thick.
        // Example: depth 2.5 gives layers 0 and 1 at 1.0 and layer 2 at 0.5.
        this.shapes = new VoxelShape[6][(int) Math.ceil(depth)];
        for (var facing : Direction.values()) {
            for (int layer = 0; layer < shapes[0].length; layer++) {
                shapes[facing.ordinal()][layer] = shape(facing, Math.min(1, depth - layer));
            }
        }
        registerDefaultState(getStateDefinition().any()
                .setValue(FACING, Direction.DOWN)
                .setValue(PART, 0));
    }

    public int size() { return size; }

    public double depth() { return depth; }

    /**
     * A partial layer still counts as a whole layer of cells. For example, size 2 and depth 1.5
     * give 2*2*2 = 8 parts.
     */
    public int parts() { return size * size * (int) Math.ceil(depth); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** The direction a row of cells runs for {@code face}: south on the X axis, otherwise east. */
    public static Direction across(Direction face) {
        return face.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    /** The direction columns of cells run for {@code face}: south for floor/ceiling, otherwise up. */
    public static Direction up(Direction face) {
        return face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
    }

    /** World position of the part at {@code index} (index < parts()). */
    public BlockPos part(BlockPos root, Direction face, int index) {
        // The index splits into across, up and layer offsets. Example for size 2 and index 5:
        // across is 5 % 2 = 1, up is (5 / 2) % 2 = 0, and the layer is 5 / 4 = 1.
        return root.relative(across(face), index % size)
                .relative(up(face), (index / size) % size)
                .relative(face, index / (size * size));
    }

    /** The origin cell (part 0) of the emitter containing {@code cell}, per {@code state}. */
    public static BlockPos origin(BlockPos cell, BlockState state) {
        // The cast requires state to belong to a SquareEmitterBlock. The steps below undo part()
        // by moving back the same three offsets.
        int size = ((SquareEmitterBlock) state.getBlock()).size();
        int index = state.getValue(PART);
        var face = state.getValue(FACING);
        return cell.relative(across(face), -(index % size))
                .relative(up(face), -((index / size) % size))
                .relative(face, -(index / (size * size)));
    }

    /** The centre of the square's first layer, moved half a block against {@code face}. */
    public Vec3 back(BlockPos root, Direction face) {
        // Moving (size - 1) / 2 along across and up reaches the square's middle: 0 for size 1,
        // half a block for size 2 and one block for size 3.
        return Vec3.atCenterOf(root)
                .add(Vec3.atLowerCornerOf(across(face).getUnitVec3i()).scale((size - 1) / 2.0))
                .add(Vec3.atLowerCornerOf(up(face).getUnitVec3i()).scale((size - 1) / 2.0))
                .subtract(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
    }

    /** Samples redstone input across every cell of the emitter. */
    public RedstoneSides inputs(Level level, BlockPos root, Direction face) {
        var cells = new ArrayList<BlockPos>(parts());
        for (int i = 0; i < parts(); i++) {
            cells.add(part(root, face, i));
        }
        // The cells are collected in index order and passed to RedstoneSides.sample.
        return RedstoneSides.sample(level, cells);
    }

    public boolean powered(Level level, BlockPos root, Direction face) {
        // Returns true at the first cell with any neighbour signal, and false only when no cell
        // has one.
        for (int i = 0; i < parts(); i++) {
            if (level.hasNeighborSignal(part(root, face, i))) {
                return true;
            }
        }
        return false;
    }

    /** The box covering every cell of the emitter. */
    public AABB bounds(BlockPos root, Direction face) {
        // The last part is the far corner (max across, max up, last layer), so its box joined with
        // root's covers every cell. A partial last layer counts as a full block here.
        return new AABB(root).minmax(new AABB(part(root, face, parts() - 1)));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        var face = context.getClickedFace();
        var level = context.getLevel();
        for (int i = 0; i < parts(); i++) {
            var pos = part(context.getClickedPos(), face, i);
            // Each cell must be within build height, inside the world border, in a loaded chunk
            // and replaceable. It must also be allowed for the placing player when there is one,
            // and free of obstruction against that cell's own shape.
            boolean replaceable = !level.isOutsideBuildHeight(pos)
                    && level.getWorldBorder().isWithinBounds(pos)
                    && level.hasChunkAt(pos)
                    && level.getBlockState(pos).canBeReplaced(context)
                    && (context.getPlayer() == null || level.mayInteract(context.getPlayer(), pos))
                    && level.isUnobstructed(
                            defaultBlockState().setValue(FACING, face).setValue(PART, i),
                            pos, CollisionContext.empty());
            if (!replaceable) {
                // Null cancels the whole placement, so nothing is placed when any single cell
                // fails.
                return null;
            }
        }
        // PART stays at its default 0, which makes the clicked cell the origin.
        return defaultBlockState().setValue(FACING, face);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide() || state.getValue(PART) != 0) {
            return; // only the origin places the other parts
        }
        // The server places parts 1 onward, each with the same facing and its own index.
        for (int i = 1; i < parts(); i++) {
            level.setBlock(part(pos, state.getValue(FACING), i),
                    state.setValue(PART, i), Block.UPDATE_ALL);
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The layer is PART / (size * size), clamped to the last shape; for example, size 2 and
        // PART 5 use layer 1.
        return shapes[state.getValue(FACING).ordinal()][Math.min(shapes[0].length - 1, state.getValue(PART) / (size * size))];
    }

    private static VoxelShape shape(Direction facing, double depth) {
        return switch (facing) {
            // Each box is the given thickness, flush with the side facing against the direction,
            // i.e. toward the previous layer; UP with depth 0.5 spans y from 0 to 0.5.
            case DOWN -> Shapes.box(0, 1 - depth, 0, 1, 1, 1);
            case UP -> Shapes.box(0, 0, 0, 1, depth, 1);
            case NORTH -> Shapes.box(0, 0, 1 - depth, 1, 1, 1);
            case SOUTH -> Shapes.box(0, 0, 0, 1, 1, depth);
            case WEST -> Shapes.box(1 - depth, 0, 0, 1, 1, 1);
            case EAST -> Shapes.box(0, 0, 0, depth, 1, 1);
        };
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // super runs first here because nothing below reads a block entity.
        super.onRemove(state, level, pos, next, moved);
        // A state change within this same block is not a removal, so the other cells stay.
        if (level.isClientSide() || state.getBlock() == next.getBlock()) {
            return;
        }
        var root = origin(pos, state);
        // The sweep runs only when this cell is the origin or the origin is still this block, so a
        // cell whose origin is already gone starts no sweep of its own.
        if (pos.equals(root) || level.getBlockState(root).is(this)) {
            for (int i = 0; i < parts(); i++) {
                var other = part(root, state.getValue(FACING), i);
                if (other.equals(pos)) {
                    continue;
                }
                var otherState = level.getBlockState(other);
                // Only cells of this block with the same facing and the expected index are
                // cleared, so a neighbouring emitter is left intact. Cells already turned to air
                // fail the is(this) test.
                if (otherState.is(this) && otherState.getValue(FACING) == state.getValue(FACING)
                        && otherState.getValue(PART) == i) {
                    level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }
}
