package net.draviria.justifylasers.block;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.geometry.DeviceMount;
import net.draviria.justifylasers.mover.MoverKind;
import net.draviria.justifylasers.mover.MovingPlatforms;
import net.draviria.justifylasers.mover.RailNetwork;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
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
 * A placed mover device. It occupies several invisible cells, one per
 * {@linkplain MoverKind#parts() part} of its kind, and keeps its data on the
 * {@link MoverBlockEntity} of the anchor cell (part 0).
 *
 * <p>For the arm the parts stack up a pole; for the other kinds they lie in
 * row-major order across the kind's width. Every cell carries the same facing
 * and mount, and breaking any cell clears the whole footprint.
 */
public final class MoverBlock extends LaserBlock {

    /** Which way the device faces horizontally. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** The cell's index in its footprint, {@code 0..parts-1}; part 0 is the anchor. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 24);

    public final MoverKind kind;

    public MoverBlock(BlockBehaviour.Properties settings, MoverKind kind) {
        super(settings, p -> new MoverBlock(p, kind));
        this.kind = kind;
        registerDefaultState(getStateDefinition().any()
                // Faces south on a floor mount until placed.
                .setValue(FACING, Direction.SOUTH)
                .setValue(PART, 0)
                .setValue(DeviceMount.MOUNT, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, DeviceMount.MOUNT);
    }

    /**
     * The world cell of {@code part} for the footprint anchored at {@code pos}. Arm
     * parts rise along the pole; other kinds map {@code part} to
     * {@code (part % width, part / width)}. The offset is then rotated by the mount.
     */
    public static BlockPos cell(BlockPos pos, BlockState state, int part) {
        // The cast holds only for states of a MoverBlock; any other block's state throws here.
        MoverKind k = ((MoverBlock) state.getBlock()).kind;
        // Example: with width 3, part 5 gives (2, 0, 1), column 2 of row 1, and arm part 2 gives
        // (0, 2, 0). These offsets are then turned by the mount.
        BlockPos plane = k == MoverKind.ARM
                ? new BlockPos(0, part, 0)
                : new BlockPos(part % k.width, 0, part / k.width);
        return pos.offset(DeviceMount.offset(plane, DeviceMount.of(state)));
    }

    /** The anchor cell — where the block entity lives. */
    public static BlockPos origin(BlockPos pos, BlockState state) {
        // cell at ZERO is just this part's offset, so subtracting it walks back to the anchor.
        // This holds because cell always adds an offset to pos that does not depend on pos.
        return pos.subtract(cell(BlockPos.ZERO, state, state.getValue(PART)));
    }

    /** Every cell of the footprint anchored at {@code pos}, part 0 first. */
    public static List<BlockPos> cells(BlockPos pos, BlockState state) {
        // A kind with zero parts yields an empty list.
        int parts = ((MoverBlock) state.getBlock()).kind.parts();
        List<BlockPos> cells = new ArrayList<>();
        for (int part = 0; part < parts; part++) cells.add(cell(pos, state, part));
        return cells;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Arms and pistons mount on the clicked face; every other kind sits on the floor.
        Direction mount = (kind == MoverKind.ARM || kind == MoverKind.PISTON)
                ? context.getClickedFace() : Direction.UP;
        // PART is still 0 from the default state, so the clicked cell becomes the anchor.
        BlockState state = defaultBlockState()
                // The facing is derived from the mount and the side the player looks from.
                .setValue(FACING, DeviceMount.facing(mount, context.getHorizontalDirection().getOpposite()))
                .setValue(DeviceMount.MOUNT, mount);
        // The whole footprint must be loaded, in bounds, replaceable and unobstructed.
        Level level = context.getLevel();
        for (int part = 0; part < kind.parts(); part++) {
            BlockPos cellPos = cell(context.getClickedPos(), state, part);
            // Each cell is tested with its own PART, since arm cells differ in shape by part. The
            // permission check is skipped when there is no player. Any failing cell returns null,
            // which cancels the whole placement.
            if (!level.hasChunkAt(cellPos)
                    || level.isOutsideBuildHeight(cellPos)
                    || !level.getWorldBorder().isWithinBounds(cellPos)
                    || !level.getBlockState(cellPos).canBeReplaced(context)
                    || (context.getPlayer() != null && !level.mayInteract(context.getPlayer(), cellPos))
                    || !level.isUnobstructed(state.setValue(PART, part), cellPos, CollisionContext.empty())) {
                return null;
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the anchor fills the footprint, and only on the server. The loop starts at 1
        // because the anchor is already placed.
        if (level.isClientSide() || state.getValue(PART) != 0) return;
        for (int part = 1; part < kind.parts(); part++) {
            BlockPos cellPos = cell(pos, state, part);
            // Flag 3 updates neighbours and sends the change to clients. The cell is written as
            // is, relying on the footprint check made at placement.
            level.setBlock(cellPos, state.setValue(PART, part), 3);
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The arm's base cell is full height and its upper cells are thin plates. Other kinds are
        // a 0.17 slab, taller than their 0.145 collision body.
        VoxelShape shape = kind == MoverKind.ARM
                ? Shapes.box(0.12, 0, 0.12, 0.88, state.getValue(PART) == 0 ? 1 : 0.06, 0.88)
                : Shapes.box(0, 0, 0, 1, 0.17, 1);
        return DeviceMount.shape(shape, DeviceMount.of(state));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A mover whose anchor MovingPlatforms ignores has no collision.
        if (MovingPlatforms.ignores(origin(pos, state))) return Shapes.empty();
        // Lifts and elevators have no collision body of their own.
        if (kind == MoverKind.LIFT || kind == MoverKind.ELEVATOR) return Shapes.empty();
        VoxelShape shape;
        if (kind == MoverKind.ARM) {
            // Only the arm's base cell is solid.
            shape = state.getValue(PART) == 0
                    ? Shapes.box(0.25, 0, 0.25, 0.75, 0.72, 0.75) : Shapes.empty();
        } else {
            // A low body to walk onto.
            shape = Shapes.box(0, 0, 0, 1, 0.145, 1);
        }
        // Rotated by the mount.
        return DeviceMount.shape(shape, DeviceMount.of(state));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the anchor has an entity. Any lookup from another cell must go through origin.
        return state.getValue(PART) == 0 ? new MoverBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return laserTicker(type, ModPortals.MOVER_ENTITY, MoverBlockEntity::tick);
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only permitted players may use the mover's authoring screen.
        if (!PortalAuthoringScreenHandler.permitted(player)) return InteractionResult.PASS;
        // Any cell opens the anchor's editor; the screen is opened on the server.
        BlockPos anchor = origin(pos, state);
        // Permission is checked on the anchor, not on the clicked cell. SUCCESS is returned on
        // both sides even when nothing opens.
        if (!level.isClientSide() && level.mayInteract(player, anchor)
                && level.getBlockEntity(anchor) instanceof MoverBlockEntity moverEntity) {
            Platform.openScreen(player, moverEntity);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replaced, boolean movedByPiston) {
        // A state change within this block is not a removal.
        if (state.getBlock() == replaced.getBlock()) {
            super.onRemove(state, level, pos, replaced, movedByPiston);
            return;
        }
        // Whichever cell is broken, the anchor owns the block entity.
        BlockPos anchor = origin(pos, state);
        // This runs before super.onRemove, so the platform is dropped while the anchor's entity is
        // still looked up.
        if (level.getBlockEntity(anchor) instanceof MoverBlockEntity moverEntity) {
            MovingPlatforms.remove(moverEntity);
        }
        RailNetwork.forget(level, anchor);
        super.onRemove(state, level, pos, replaced, movedByPiston);

        // Only the server clears cells; clients get the changes through the block updates.
        if (level.isClientSide()) return;
        // Clear the rest of the footprint, touching only cells that still belong to this mover.
        for (int part = 0; part < kind.parts(); part++) {
            // Positions come from the broken cell's state, which is valid because every cell
            // shares the same facing and mount.
            BlockPos cellPos = cell(anchor, state, part);
            if (cellPos.equals(pos)) continue;
            BlockState cellState = level.getBlockState(cellPos);
            // Clearing a cell runs onRemove again for that cell. Cells already air, or owned by
            // another mover, fail this match, so the chain ends and nothing else is touched.
            if (cellState.is(this) && cellState.getValue(PART) == part
                    && cellState.getValue(FACING) == state.getValue(FACING)
                    && DeviceMount.of(cellState) == DeviceMount.of(state)) {
                level.setBlock(cellPos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}
