/*
 * Implements a flat funnel of 1x1 to 3x3 cells lying in the plane of the face it was placed
 * against, with every cell storing the shared FACING and its own PART index. Placement checks
 * every cell first, then setPlacedBy writes the remaining parts around the placed position, which
 * becomes part 0. Only part 0 holds the FunnelBlockEntity, and any other cell reaches it through
 * origin(), which reverses the cell layout from FunnelGeometry. Breaking any cell clears the rest
 * of the same funnel, and using any cell opens the shared entity's screen.
 */
package net.draviria.justifylasers.loader.forge.block;

import net.draviria.justifylasers.loader.forge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.forge.funnel.FunnelGeometry;
import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.platform.Platform;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FunnelBlock extends LaserBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Range 0..8 covers the nine cells of the widest (3x3) funnel; narrower funnels leave the
     * upper values unused.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);

    private final int diameter;
    /**
     * One collision shape per Direction, indexed by ordinal and filled once in the constructor.
     */
    private final VoxelShape[] shapes = new VoxelShape[6];

    public FunnelBlock(Properties settings) {
        this(settings, 2);
    }

    public FunnelBlock(Properties settings, int diameter) {
        // The lambda lets the superclass build another funnel of this same diameter from new
        // properties.
        super(settings, s -> new FunnelBlock(s, diameter));
        if (diameter < 1 || diameter > 3) {
            throw new IllegalArgumentException("Invalid funnel diameter");
        }
        this.diameter = diameter;
        this.registerDefaultState((BlockState)((BlockState)((BlockState)this.getStateDefinition().any()).setValue(FACING, Direction.UP)).setValue(PART, 0));
        // Each facing gets a slab of this depth against the side opposite the facing, the surface
        // the funnel was placed on: facing UP keeps y from 0 to depth, facing DOWN keeps y from 1
        // - depth to 1.
        double depth = FunnelGeometry.collisionDepth(diameter);
        for (Direction facing : Direction.values()) {
            this.shapes[facing.ordinal()] = switch (facing) {
                case UP    -> Shapes.box(0, 0, 0, 1, depth, 1);
                case DOWN  -> Shapes.box(0, 1 - depth, 0, 1, 1, 1);
                case NORTH -> Shapes.box(0, 0, 1 - depth, 1, 1, 1);
                case SOUTH -> Shapes.box(0, 0, 0, 1, 1, depth);
                case EAST  -> Shapes.box(0, 0, 0, depth, 1, 1);
                case WEST  -> Shapes.box(1 - depth, 0, 0, 1, 1, 1);
            };
        }
    }

    /** The number of cells along each of the two in-plane axes (1 .. 3). */
    public int diameter() {
        return this.diameter;
    }

    public int parts() {
        // Diameter 2 gives 4 parts (0..3), and diameter 3 gives 9 (0..8).
        return this.diameter * this.diameter;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    // -- face / cell geometry ----------------------------------------------------------------------------------------

    /** The in-plane axis along which part indices advance within a row of {@code face}. */
    public static Direction across(Direction face) {
        return FunnelGeometry.across(face);
    }

    /** The in-plane axis along which rows advance on {@code face}. */
    public static Direction up(Direction face) {
        return FunnelGeometry.up(face);
    }

    /** The face of the control row, optionally reversed. */
    public static Direction controlFace(Direction face, boolean reverse) {
        return FunnelGeometry.controlFace(face, reverse);
    }

    /** The position of the control cell for {@code row}. */
    public static BlockPos controlCell(BlockPos origin, Direction face, int diameter, int row, boolean reverse) {
        return FunnelGeometry.controlCell(origin, face, diameter, row, reverse);
    }

    /** World position of a body {@code part} on a 2x2 funnel: the origin plus up to three neighbours across the face. */
    public static BlockPos cell(BlockPos origin, Direction face, int part) {
        // Hard-codes width 2, which matches the one-argument constructor; other widths need the
        // four-argument overload.
        return FunnelGeometry.cell(origin, face, part, 2);
    }

    /** World position of a body cell on a {@code diameter}-wide funnel. */
    public static BlockPos cell(BlockPos origin, Direction face, int part, int diameter) {
        return FunnelGeometry.cell(origin, face, part, diameter);
    }

    /** {@link #cell(BlockPos, Direction, int, int)} for this funnel's width. */
    public BlockPos part(BlockPos origin, Direction face, int part) {
        return cell(origin, face, part, this.diameter);
    }

    /** The origin (part 0, the block entity cell) of the funnel whose body covers {@code cell}. */
    public static BlockPos origin(BlockPos cell, BlockState state) {
        // The cast requires state to belong to a FunnelBlock. Part p sits p % size cells across
        // and p / size rows up from the origin, so stepping back by those amounts recovers it; for
        // example, diameter 3, part 5 steps 2 back across and 1 back up.
        int part = state.getValue(PART);
        int size = ((FunnelBlock) state.getBlock()).diameter;
        return cell.relative(across(state.getValue(FACING)), -(part % size))
                .relative(up(state.getValue(FACING)), -(part / size));
    }

    // -- placement / shape ----------------------------------------------------------------------------------------------

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // the funnel faces out of the clicked face; every body cell must be free and usable.
        Direction facing = context.getClickedFace();
        Level level = context.getLevel();
        // Each cell must be inside build height and the world border, loaded, replaceable,
        // editable by the placing player if there is one, and unobstructed for its own part state;
        // returning null refuses the whole placement.
        for (int i = 0; i < this.parts(); i++) {
            BlockPos pos = this.part(context.getClickedPos(), facing, i);
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.hasChunkAt(pos)) {
                return null;
            }
            if (!level.getBlockState(pos).canBeReplaced(context)) {
                return null;
            }
            if (context.getPlayer() != null && !level.mayInteract(context.getPlayer(), pos)) {
                return null;
            }
            if (!level.isUnobstructed(this.defaultBlockState().setValue(FACING, facing).setValue(PART, i), pos, CollisionContext.empty())) {
                return null;
            }
        }
        // The placed position becomes part 0, the default; setPlacedBy fills in the other parts.
        return this.defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server, and only from the origin, writes parts 1..parts()-1; flag 3 notifies
        // neighbours and sends the change to clients.
        if (!level.isClientSide && state.getValue(PART) == 0) {
            for (int i = 1; i < this.parts(); i++) {
                level.setBlock(this.part(pos, state.getValue(FACING), i), state.setValue(PART, i), 3);
            }
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Drawing is left to the block entity renderer instead of a static block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Field initializers run only after the superclass constructor returns, so a call made
        // during that constructor would see a null array and get a full cube.
        if (this.shapes == null) {
            return Shapes.block();
        }
        return this.shapes[state.getValue(FACING).ordinal()];
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the origin cell owns a block entity; the other parts reach it through origin().
        return state.getValue(PART) == 0 ? new FunnelBlockEntity(pos, state) : null;
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Returns SUCCESS on both sides whenever the origin holds the funnel entity. Only the
        // server opens the screen, and only for a creative-mode player who may build and interact
        // at the origin.
        if (level.getBlockEntity(origin(pos, state)) instanceof FunnelBlockEntity be) {
            if (!level.isClientSide) {
                if (player.getAbilities().instabuild && player.mayBuild() && level.mayInteract(player, be.getBlockPos())) {
                    Platform.openScreen(player, be);
                }
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        super.onRemove(state, level, pos, next, moved);
        // Skipped when the same block replaces itself, for example on a state change, so only a
        // real removal tears the funnel down.
        if (!level.isClientSide && state.getBlock() != next.getBlock()) {
            BlockPos root = origin(pos, state);
            // A sibling is cleared only if it is still this block with the same facing and the
            // expected part index, so cells of another, overlapping funnel stay. Each cleared
            // sibling runs its own onRemove, which may clear later cells first; this loop then
            // finds them as air and leaves them.
            for (int i = 0; i < this.parts(); i++) {
                BlockPos other = this.part(root, state.getValue(FACING), i);
                if (other.equals(pos)) {
                    continue;
                }
                BlockState otherState = level.getBlockState(other);
                if (otherState.is(this) && otherState.getValue(FACING) == state.getValue(FACING) && otherState.getValue(PART) == i) {
                    level.setBlock(other, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
    }
}
