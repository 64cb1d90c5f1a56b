/*
 * Places, shapes and removes a mover that spans several cells laid out by its MoverKind. cell maps
 * a part index to a world position from the root, and origin inverts that, so any part can find
 * the root, which alone holds the MoverBlockEntity and its ticker. Placement is refused unless
 * every cell is free and allowed, and setPlacedBy then fills the remaining parts on the server
 * with the same facing and mount. Using any part opens the root's screen. Removing any part
 * unregisters the root from MovingPlatforms and RailNetwork and breaks the matching sibling cells.
 */
package net.draviria.justifylasers.loader.forge.block;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.forge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.forge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.forge.mover.MoverKind;
import net.draviria.justifylasers.loader.forge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.forge.mover.RailNetwork;
import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.PortalAuthoringScreenHandler;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Multi-block mover whose shape and cell count come from its {@link MoverKind}.
 * Part 0 is the root and holds the {@link MoverBlockEntity}.
 */
public final class MoverBlock extends LaserBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * setValue rejects a part outside 0..24, so a kind's parts() must not exceed 25 or placement
     * and cell filling would throw.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 24);

    public final MoverKind kind;

    public MoverBlock(BlockBehaviour.Properties settings, MoverKind kind) {
        // The factory handed to the superclass rebuilds the block with this same kind.
        super(settings, s -> new MoverBlock(s, kind));
        this.kind = kind;
        registerDefaultState(getStateDefinition().any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(PART, 0)
                .setValue(DeviceMount.MOUNT, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, PART, DeviceMount.MOUNT);
    }

    /** The world cell occupied by part {@code part} of a root at {@code root}. */
    public static BlockPos cell(BlockPos root, BlockState s, int part) {
        // Worked: a grid 3 wide maps part 5 to local (2, 0, 1), filling x first and then z. An
        // arm's part 2 maps to (0, 2, 0). The local offset is turned by the state's mount before
        // it is added to the root.
        MoverKind k = ((MoverBlock) s.getBlock()).kind;
        // An arm is a vertical column; other kinds are a grid {@code k.width} cells wide.
        BlockPos local = k == MoverKind.ARM
                ? new BlockPos(0, part, 0)
                : new BlockPos(part % k.width, 0, part / k.width);
        return root.offset(DeviceMount.offset(local, DeviceMount.of(s)));
    }

    /**
     * Subtracts this part's mounted offset from its own position, so cell(origin(p, s), s, part)
     * gives back p. For example, part 5 of a width-3 grid sits at the root plus its turned (2, 0,
     * 1), and taking that away recovers the root.
     */
    public static BlockPos origin(BlockPos p, BlockState s) {
        return p.subtract(cell(BlockPos.ZERO, s, s.getValue(PART)));
    }

    /**
     * Lists every part's cell in part order, starting with part 0.
     */
    public static List<BlockPos> cells(BlockPos root, BlockState s) {
        List<BlockPos> cells = new ArrayList<>();
        for (int i = 0; i < ((MoverBlock) s.getBlock()).kind.parts(); i++) {
            cells.add(cell(root, s, i));
        }
        return cells;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // Only arms and pistons mount on the clicked face; other kinds always lie mounted up.
        // Facing comes from the mount and the direction opposite the placer's view.
        Direction face = kind == MoverKind.ARM || kind == MoverKind.PISTON
                ? c.getClickedFace()
                : Direction.UP;
        BlockState state = defaultBlockState()
                .setValue(FACING, DeviceMount.facing(face, c.getHorizontalDirection().getOpposite()))
                .setValue(DeviceMount.MOUNT, face);
        Level w = c.getLevel();
        // Every cell must be loaded, inside build height and the world border, replaceable, open
        // to the placer, and clear of entities for that part's own shape. Any failure returns
        // null, which cancels the placement. The player check is grouped with && so it is skipped
        // when no player placed the block.
        for (int i = 0; i < kind.parts(); i++) {
            BlockPos p = cell(c.getClickedPos(), state, i);
            if (!w.hasChunkAt(p) || w.isOutsideBuildHeight(p)
                    || !w.getWorldBorder().isWithinBounds(p)
                    || !w.getBlockState(p).canBeReplaced(c)
                    || c.getPlayer() != null
                    && !w.mayInteract(c.getPlayer(), p)
                    || !w.isUnobstructed(state.setValue(PART, i), p, CollisionContext.empty())) {
                return null;
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level w, BlockPos p, BlockState s, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(w, p, s, placer, stack);
        // Only the root, on the server, fills the other cells; flag 3 both notifies neighbours and
        // sends the change to clients.
        if (w.isClientSide || s.getValue(PART) != 0) {
            return;
        }
        for (int i = 1; i < kind.parts(); i++) {
            w.setBlock(cell(p, s, i), s.setValue(PART, i), 3);
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState s) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext context) {
        // An arm's root cell is a full-height post and its upper parts are thin 0.06 plates. Other
        // kinds are a 0.17-high slab in every cell. All shapes are turned to the mount.
        VoxelShape shape = kind == MoverKind.ARM
                ? Shapes.box(0.12, 0.0, 0.12, 0.88, s.getValue(PART) == 0 ? 1.0 : 0.06, 0.88)
                : Shapes.box(0.0, 0.0, 0.0, 1.0, 0.17, 1.0);
        return DeviceMount.shape(shape, DeviceMount.of(s));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext context) {
        // Movers that the moving platforms ignore have no collision.
        if (MovingPlatforms.ignores(origin(p, s))) {
            return Shapes.empty();
        }
        // Lifts and elevators never collide. An arm collides only at its root post, and other
        // kinds use a 0.145 slab, slightly lower than the 0.17 outline.
        if (kind == MoverKind.LIFT || kind == MoverKind.ELEVATOR) {
            return Shapes.empty();
        }
        return DeviceMount.shape(kind == MoverKind.ARM
                ? s.getValue(PART) == 0
                ? Shapes.box(0.25, 0.0, 0.25, 0.75, 0.72, 0.75) : Shapes.empty()
                : Shapes.box(0.0, 0.0, 0.0, 1.0, 0.145, 1.0), DeviceMount.of(s));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
        // Only the root carries a block entity and other parts return null, which is why every
        // lookup goes through origin.
        return s.getValue(PART) == 0 ? new MoverBlockEntity(p, s) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level w, BlockState s, BlockEntityType<T> t) {
        // The lambda casts to MoverBlockEntity, matching the MOVER_ENTITY type handed to
        // laserTicker.
        return laserTicker(t, ModPortals.MOVER_ENTITY,
                (level, pos, state, blockEntity) -> MoverBlockEntity.tick(level, pos, state,
                        (MoverBlockEntity) blockEntity));
    }

    @Override
    protected InteractionResult useLaser(BlockState s, Level w, BlockPos p, Player player, BlockHitResult hit) {
        // Players not permitted get PASS. Everyone else gets SUCCESS on both sides, even when the
        // root has no entity or the player may not interact there.
        if (!PortalAuthoringScreenHandler.permitted(player)) {
            return InteractionResult.PASS;
        }
        BlockPos root = origin(p, s);
        if (!w.isClientSide && w.mayInteract(player, root)
                && w.getBlockEntity(root) instanceof MoverBlockEntity be) {
            Platform.openScreen(player, be);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState s, Level w, BlockPos p, BlockState next, boolean moved) {
        // A state change that keeps this same block only updates state and skips the teardown
        // below.
        if (s.getBlock() == next.getBlock()) {
            super.onRemove(s, w, p, next, moved);
            return;
        }
        // The root is found from whichever part is removed, so breaking any cell unregisters the
        // one shared entity and forgets the root's rail entry.
        BlockPos root = origin(p, s);
        if (w.getBlockEntity(root) instanceof MoverBlockEntity be) {
            MovingPlatforms.remove(be);
        }
        RailNetwork.forget(w, root);
        super.onRemove(s, w, p, next, moved);
        if (w.isClientSide) {
            return;
        }
        // Break the remaining parts that belong to the same structure.
        for (int i = 0; i < kind.parts(); i++) {
            BlockPos other = cell(root, s, i);
            if (other.equals(p)) {
                continue;
            }
            BlockState os = w.getBlockState(other);
            // A sibling is cleared only if it is this block with the expected part, facing and
            // mount, so a separate mover nearby is left alone. Each cleared cell runs onRemove in
            // turn, and cells already turned to air fail this check.
            if (os.is(this) && os.getValue(PART) == i
                    && os.getValue(FACING) == s.getValue(FACING)
                    && DeviceMount.of(os) == DeviceMount.of(s)) {
                w.setBlock(other, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

}
