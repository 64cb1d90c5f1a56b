package net.draviria.justifylasers.loader.neoforge.block;

import net.draviria.justifylasers.loader.neoforge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelGeometry;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A funnel of side {@code 1..3}. It remembers its orientation and every block of its square face
 * stores which cell it is; the cells place and break together. The BlockEntity sits on part 0.
 * Interaction opens its GUI.
 *
 * <p>The block's shape is a slab against the back of the face whose depth depends on the diameter
 * ({@link FunnelGeometry#collisionDepth(int)}).</p>
 *
 * <p>The face geometry lives in {@link FunnelGeometry}; the static methods here forward to it.</p>
 */
public final class FunnelBlock extends LaserBlock {
    /**
     * The face grows away from the clicked surface along this direction, and the collision slab
     * sits at the back of the cell against that surface.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /** {@code row * diameter + column}: which cell of the face this block is. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);

    /**
     * Always 1..3 once constructed, so a face has at most 9 cells and every part index 0..8 fits
     * PART.
     */
    private final int diameter;
    /** One shape per facing, sized to the diameter and indexed by ordinal. */
    private final VoxelShape[] shapes = new VoxelShape[Direction.values().length];

    public FunnelBlock(BlockBehaviour.Properties settings) {
        this(settings, 2);
    }

    public FunnelBlock(BlockBehaviour.Properties settings, int diameter) {
        // The factory builds a copy with this same diameter.
        super(settings, properties -> new FunnelBlock(properties, diameter));
        // Checked after the super call because Java requires super first; the shapes and the PART
        // range depend on this bound.
        if (diameter < 1 || diameter > 3) {
            throw new IllegalArgumentException("Invalid funnel diameter");
        }
        this.diameter = diameter;
        // Part 0 is the cell the player clicked; it is the origin the other cells are laid out
        // from.
        registerDefaultState(getStateDefinition().any()
                .setValue(FACING, Direction.UP)
                .setValue(PART, 0));

        double depth = FunnelGeometry.collisionDepth(diameter);
        for (Direction facing : Direction.values()) {
            // Each slab keeps the half of the cell next to the clicked surface. With depth d, UP
            // covers y 0..d and NORTH covers z 1-d..1.
            shapes[facing.ordinal()] = switch (facing) {
                case UP -> Shapes.box(0, 0, 0, 1, depth, 1);
                case DOWN -> Shapes.box(0, 1 - depth, 0, 1, 1, 1);
                case NORTH -> Shapes.box(0, 0, 1 - depth, 1, 1, 1);
                case SOUTH -> Shapes.box(0, 0, 0, 1, 1, depth);
                case EAST -> Shapes.box(0, 0, 0, depth, 1, 1);
                case WEST -> Shapes.box(1 - depth, 0, 0, 1, 1, 1);
            };
        }
    }

    /** Square side in blocks: 1, 2 or 3 (a 1x1, 2x2 or 3x3 funnel). */
    public int diameter() {
        return diameter;
    }

    /** Number of cells on the funnel's face. */
    public int parts() {
        return diameter * diameter;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** Direction of increasing column on the face. */
    public static Direction across(Direction face) {
        return FunnelGeometry.across(face);
    }

    /** Direction of increasing row on the face. */
    public static Direction up(Direction face) {
        return FunnelGeometry.up(face);
    }

    public static Direction controlFace(Direction face, boolean reverse) {
        return FunnelGeometry.controlFace(face, reverse);
    }

    public static BlockPos controlCell(BlockPos origin, Direction face, int diameter, int row, boolean reverse) {
        return FunnelGeometry.controlCell(origin, face, diameter, row, reverse);
    }

    /** Cell {@code part} of a 2x2 face whose part-0 cell is {@code origin}. */
    public static BlockPos cell(BlockPos origin, Direction face, int part) {
        return cell(origin, face, part, 2);
    }

    /** As {@link #cell(BlockPos, Direction, int)} but on a {@code diameter} x {@code diameter} face. */
    public static BlockPos cell(BlockPos origin, Direction face, int part, int diameter) {
        return FunnelGeometry.cell(origin, face, part, diameter);
    }

    /** Cell {@code part} of this funnel's face when its part-0 cell is {@code origin}. */
    public BlockPos part(BlockPos origin, Direction face, int part) {
        return cell(origin, face, part, diameter);
    }

    /** The part-0 cell of the funnel that {@code cell} belongs to. */
    public static BlockPos origin(BlockPos cell, BlockState state) {
        int part = state.getValue(PART);
        // The side comes from the state's own block, not this instance, so any FunnelBlock state
        // works. A state of another block throws ClassCastException here.
        int side = ((FunnelBlock) state.getBlock()).diameter;
        // Steps back by the column (part % side) and the row (part / side). Example: side 3, part
        // 5 is column 2, row 1, so the origin is 2 back across and 1 back up.
        return cell
                .relative(across(state.getValue(FACING)), -(part % side))
                .relative(up(state.getValue(FACING)), -(part / side));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getClickedFace();
        // Every cell of the face must be placeable.
        Level level = context.getLevel();
        // Every cell is checked before anything is placed. Returning null cancels the placement,
        // so no partial funnel is left.
        for (int part = 0; part < parts(); part++) {
            BlockPos pos = part(context.getClickedPos(), facing, part);
            if (level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.hasChunkAt(pos)
                    || !level.getBlockState(pos).canBeReplaced(context)
                    || (context.getPlayer() != null && !level.mayInteract(context.getPlayer(), pos))
                    || !level.isUnobstructed(
                            defaultBlockState().setValue(FACING, facing).setValue(PART, part),
                            pos,
                            CollisionContext.empty())) {
                return null;
            }
        }
        // PART stays 0 from the default state, so the clicked cell becomes the origin.
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the origin spreads the other cells, and only on the server. Cells set below carry
        // PART above 0, so they never spread further.
        if (level.isClientSide() || state.getValue(PART) != 0) {
            return;
        }
        for (int part = 1; part < parts(); part++) {
            level.setBlock(part(pos, state.getValue(FACING), part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Field initializers run after the superclass constructor. If this is called from there,
        // shapes is still null and a full block is returned.
        return shapes == null ? Shapes.block() : shapes[state.getValue(FACING).ordinal()];
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only part 0 gets a block entity; the other cells reach it through origin().
        return state.getValue(PART) == 0 ? new FunnelBlockEntity(pos, state) : null;
    }

    @Override
    protected InteractionResult useLaser(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A click on any cell resolves to the origin. Returns PASS if no funnel entity is there.
        if (!(level.getBlockEntity(origin(pos, state)) instanceof FunnelBlockEntity funnel)) {
            return InteractionResult.PASS;
        }
        // The screen opens only server-side for creative players allowed to build at the origin.
        // Everyone else still gets SUCCESS, which consumes the click.
        if (!level.isClientSide()
                && player.getAbilities().instabuild
                && player.mayBuild()
                && level.mayInteract(player, funnel.getBlockPos())) {
            Platform.openScreen(player, funnel);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        super.onRemove(state, level, pos, next, moved);
        // If the block is unchanged this is only a state change, not a break, so the other cells
        // stay.
        if (level.isClientSide() || state.getBlock() == next.getBlock()) {
            return;
        }
        // Breaking any cell removes the whole face.
        BlockPos origin = origin(pos, state);
        for (int part = 0; part < parts(); part++) {
            BlockPos other = part(origin, state.getValue(FACING), part);
            if (other.equals(pos)) {
                continue;
            }
            BlockState otherState = level.getBlockState(other);
            // Only cells with the matching facing and the expected part are cleared, so a
            // neighbouring funnel survives. Cells already turned to air fail this test, which ends
            // the cascade from each nested removal.
            if (otherState.is(this)
                    && otherState.getValue(FACING) == state.getValue(FACING)
                    && otherState.getValue(PART) == part) {
                level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }
}
