package net.draviria.justifylasers.loader.neoforge.block;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.neoforge.mover.MoverKind;
import net.draviria.justifylasers.loader.neoforge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.neoforge.mover.RailNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.PortalAuthoringScreenHandler;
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
 * One block for every mover device: a multi-cell stack where each cell carries its {@link #PART} index plus a
 * FACING and a mount direction. Stack cell {@code k} is offset {@code (k % width, k / width)} from the origin
 * (an arm stacks its parts upward instead), then turned by the mount. The block entity that drives movement is
 * created ONLY on the origin ({@link #PART} 0). Shape and collision differences between devices are read from
 * {@code kind}.
 *
 * <p>Right-clicking any part opens the portal-authoring screen for the stack's block entity.
 */
public final class MoverBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Which matrix cell this is; 0 is the stack origin and the only part that owns the block entity. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 24);

    /** Which device this is; shape/collision branch on it. */
    public final MoverKind kind;

    public MoverBlock(BlockBehaviour.Properties settings, MoverKind kind) {
        // The factory rebuilds this block with the same kind.
        super(settings, s -> new MoverBlock(s, kind));
        this.kind = kind;
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.SOUTH).setValue(PART, 0).setValue(DeviceMount.MOUNT, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, PART, DeviceMount.MOUNT);
    }

    /** World cell of stack position {@code part} for a part in {@code s}: the matrix offset turned by the mount;
     *  an arm stacks every part above the origin instead. */
    public static BlockPos cell(BlockPos root, BlockState s, int part) {
        // The kind is read from the state's own block rather than from this instance, so these
        // static helpers accept any MoverBlock state; a state of another block throws
        // ClassCastException.
        MoverKind k = ((MoverBlock) s.getBlock()).kind;
        // Example: with width 3, part 4 sits at matrix (1, 0, 1), before the mount turns it.
        BlockPos matrix = k == MoverKind.ARM
                ? new BlockPos(0, part, 0)
                : new BlockPos(part % k.width, 0, part / k.width);
        return root.offset(DeviceMount.offset(matrix, DeviceMount.of(s)));
    }

    /** The origin (origin-part world position) of the stack containing the part at {@code p} — strip its cell. */
    public static BlockPos origin(BlockPos p, BlockState s) {
        // Inverts cell(): with width 3, part 4 at world (11, 64, 21) and mount UP gives origin
        // (10, 64, 20).
        return p.subtract(cell(BlockPos.ZERO, s, s.getValue(PART)));
    }

    /** World cells this stack occupies — part 0 is the origin itself. */
    public static List<BlockPos> cells(BlockPos root, BlockState s) {
        ArrayList<BlockPos> result = new ArrayList<>();
        for (int i = 0; i < ((MoverBlock) s.getBlock()).kind.parts(); i++) {
            result.add(cell(root, s, i));
        }
        return result;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // Arms and pistons mount to the clicked face; every other kind stands upright.
        Direction mount = (kind == MoverKind.ARM || kind == MoverKind.PISTON) ? c.getClickedFace() : Direction.UP;
        BlockState state = defaultBlockState()
                .setValue(FACING, DeviceMount.facing(mount, c.getHorizontalDirection().getOpposite()))
                .setValue(DeviceMount.MOUNT, mount);
        // Every stack cell must be a loaded, in-world, editable, replaceable and unobstructed spot.
        Level world = c.getLevel();
        // All cells are checked before anything is placed; returning null cancels the whole
        // placement, so a stack is never started where it cannot finish.
        for (int i = 0; i < kind.parts(); i++) {
            BlockPos p = cell(c.getClickedPos(), state, i);
            if (!world.hasChunkAt(p)) return null;
            if (world.isOutsideBuildHeight(p)) return null;
            if (!world.getWorldBorder().isWithinBounds(p)) return null;
            if (!world.getBlockState(p).canBeReplaced(c)) return null;
            if (c.getPlayer() != null && !world.mayInteract(c.getPlayer(), p)) return null;
            // Each cell is tested with its own PART value because the shape differs per part; an
            // arm's origin is taller than its plates.
            if (!world.isUnobstructed(state.setValue(PART, i), p, CollisionContext.empty())) return null;
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        // The extra parts are placed only on the server and only from the origin.
        if (world.isClientSide()) return;
        if (state.getValue(PART) != 0) return;
        // Starts at 1 because the origin is the block just placed.
        for (int i = 1; i < kind.parts(); i++) {
            world.setBlock(cell(pos, state, i), state.setValue(PART, i), Block.UPDATE_ALL);
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState s) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState s, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Outline: a post for an arm (full height on the origin, a thin plate above it), a low slab otherwise.
        VoxelShape cell;
        if (kind == MoverKind.ARM) {
            double topY = s.getValue(PART) == 0 ? 1.0 : 0.06;
            cell = Shapes.box(0.12, 0.0, 0.12, 0.88, topY, 0.88);
        } else {
            cell = Shapes.box(0.0, 0.0, 0.0, 1.0, 0.17, 1.0);
        }
        return DeviceMount.shape(cell, DeviceMount.of(s));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState s, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The ignore check is keyed by the stack origin, so every part of one stack answers the
        // same way.
        BlockPos root = origin(pos, s);
        // No collision while MovingPlatforms ignores this stack.
        if (MovingPlatforms.ignores(root)) return Shapes.empty();
        // Lifts and elevators never collide as blocks.
        if (kind == MoverKind.LIFT || kind == MoverKind.ELEVATOR) return Shapes.empty();
        return DeviceMount.shape(kindCollision(kind == MoverKind.ARM, s.getValue(PART)), DeviceMount.of(s));
    }

    /** An arm collides only on its origin part; every other kind collides as a low slab. */
    private static VoxelShape kindCollision(boolean isArm, int part) {
        if (isArm) return part == 0 ? Shapes.box(0.25, 0.0, 0.25, 0.75, 0.72, 0.75) : Shapes.empty();
        return Shapes.box(0.0, 0.0, 0.0, 1.0, 0.145, 1.0);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the origin part carries the block entity.
        return state.getValue(PART) == 0 ? new MoverBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        return laserTicker(type, ModPortals.MOVER_ENTITY, (level, pos, st, be) -> MoverBlockEntity.tick(level, pos, st, (MoverBlockEntity) be));
    }

    @Override
    protected InteractionResult useLaser(BlockState s, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (!PortalAuthoringScreenHandler.permitted(player)) return InteractionResult.PASS;
        BlockPos root = origin(pos, s);
        // Permission is checked at the origin rather than the clicked part, since the origin holds
        // the block entity.
        if (!world.isClientSide() && world.mayInteract(player, root) && world.getBlockEntity(root) instanceof MoverBlockEntity be) {
            Platform.openScreen(player, be);
        }
        // SUCCESS is also returned on the client and when no screen opens, so the click is used up
        // either way.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState s, Level world, BlockPos pos, BlockState next, boolean moved) {
        // A change between states of this same block keeps the bindings and the other parts.
        boolean same = s.getBlock() == next.getBlock();
        if (same) {
            super.onRemove(s, world, pos, next, moved);
            return;
        }
        // Replaced by another block: clear the stack's platform and rail bindings.
        BlockPos root = origin(pos, s);
        if (world.getBlockEntity(root) instanceof MoverBlockEntity be) MovingPlatforms.remove(be);
        RailNetwork.forget(world, root);
        super.onRemove(s, world, pos, next, moved);
        // Only the server clears the other parts; their block updates reach clients.
        if (world.isClientSide()) return;
        // Remove the stack's other matching parts so no partial stack is left behind.
        for (int i = 0; i < kind.parts(); i++) {
            BlockPos other = cell(root, s, i);
            // The cell being removed is already going away.
            if (other.equals(pos)) continue;
            BlockState os = world.getBlockState(other);
            // Only cells that still match this stack's part index, facing and mount are cleared,
            // so an overlapping part of another stack stays. Each cleared part runs onRemove
            // again, and cells already turned to air fail the is(this) test, so the cascade ends.
            if (os.is(this) && os.getValue(PART) == i && os.getValue(FACING) == s.getValue(FACING)
                    && DeviceMount.of(os) == DeviceMount.of(s)) {
                world.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }
}
