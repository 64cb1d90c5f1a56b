/*
 * Places, shapes and runs a device made of a grid of cells that grows out from a root cell. Part
 * index i sits i % width steps along right(state) and i / width steps along UP. Placement checks
 * every cell, then setPlacedBy fills in cells 1 onward. Later lookups for interaction, redstone
 * and removal find the root with origin and work through the block entity stored there. Shapes are
 * built once per block state in device-local units, mapped into world space and clipped to each
 * cell, and removing any cell clears the sibling cells that still match.
 */
package net.draviria.justifylasers.loader.forge.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draviria.justifylasers.loader.forge.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.loader.forge.chamber.ChamberDevice;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Multi-block chamber device (button, door or emitter) spanning
 * {@code kind.width × kind.height} cells. The cell with {@code part=0} is the
 * root and holds the block entity; the other cells follow to the right and up.
 */
public final class ChamberDeviceBlock extends LaserBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Second orientation axis, the device's local up, along which higher PART rows are stacked; it
     * stays defined when FACING is vertical, since placement then picks a horizontal UP.
     */
    public static final DirectionProperty UP = DirectionProperty.create("up");
    /**
     * Row-major cell index; the range 0..8 allows up to nine cells, for example a 3×3 grid.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
    /** How far the door panels are open, from 0 (closed) to 16 (fully open). */
    public static final IntegerProperty OPEN = IntegerProperty.create("open", 0, 16);
    /**
     * Shape cache shared by all instances and keyed by the full state, so PART and OPEN each get
     * their own entry; a concurrent map lets threads compute and read entries without external
     * locking.
     */
    private static final Map<BlockState, VoxelShape> SHAPES = new ConcurrentHashMap<>();
    public final ChamberDevice kind;

    public ChamberDeviceBlock(final BlockBehaviour.Properties properties, final ChamberDevice kind) {
        // The factory handed to the base class builds another block of the same kind from given
        // properties.
        super(properties, props -> new ChamberDeviceBlock(props, kind));
        this.kind = kind;
        this.registerDefaultState(this.getStateDefinition().any()
                .setValue(FACING, Direction.SOUTH).setValue(UP, Direction.UP)
                .setValue(PART, 0).setValue(OPEN, 0));
    }
    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, UP, PART, OPEN);
    }
    /**
     * Derives the device's right-hand direction as UP × FACING: with UP (0,1,0) and FACING SOUTH
     * (0,0,1), the cross product is (1,0,0), which getNearest snaps to EAST.
     */
    public static Direction right(final BlockState state) {
        final Vec3 v = Vec3.atLowerCornerOf(state.getValue(UP).getNormal())
                .cross(Vec3.atLowerCornerOf(state.getValue(FACING).getNormal()));
        return Direction.getNearest(v.x, v.y, v.z);
    }
    /**
     * Maps a part index to a position, e.g. width 3 and part 4 gives 1 step right and 1 step up
     * from the root.
     */
    public static BlockPos cell(final BlockPos root, final BlockState state, final int part) {
        final int width = ((ChamberDeviceBlock) state.getBlock()).kind.width;
        return root.relative(right(state), part % width).relative(state.getValue(UP), part / width);
    }
    /**
     * Inverse of cell; unary minus binds before % and /, so width 3 and PART 4 give -4 % 3 = -1
     * and -4 / 3 = -1, one step left and one down to the root.
     */
    public static BlockPos origin(final BlockPos pos, final BlockState state) {
        final int width = ((ChamberDeviceBlock) state.getBlock()).kind.width;
        return pos.relative(right(state), -state.getValue(PART) % width)
                .relative(state.getValue(UP), -state.getValue(PART) / width);
    }
    /**
     * Centre of the whole device: the root cell's centre shifted half the extra width along right
     * and half the extra height along UP, so a 3×2 device moves +1 right and +0.5 up.
     */
    public static Vec3 center(final BlockPos root, final BlockState state) {
        final ChamberDevice device = ((ChamberDeviceBlock) state.getBlock()).kind;
        return Vec3.atCenterOf(root)
                .add(Vec3.atLowerCornerOf(right(state).getNormal()).scale((device.width - 1) * 0.5))
                .add(Vec3.atLowerCornerOf(state.getValue(UP).getNormal()).scale((device.height - 1) * 0.5));
    }
    public static List<BlockPos> cells(final BlockPos root, final BlockState state) {
        final ChamberDevice device = ((ChamberDeviceBlock) state.getBlock()).kind;
        final ArrayList<BlockPos> cells = new ArrayList<>();
        for (int i = 0; i < device.width * device.height; i++) {
            cells.add(cell(root, state, i));
        }
        return cells;
    }
    /**
     * The root and the last part's cell are opposite grid corners; minmax takes their union, so
     * the box holds every cell whichever world directions right and UP point.
     */
    public static AABB bounds(final BlockPos root, final BlockState state) {
        final ChamberDevice device = ((ChamberDeviceBlock) state.getBlock()).kind;
        return new AABB(root).minmax(new AABB(cell(root, state, device.width * device.height - 1)));
    }
    /**
     * Every cell needs a loaded block behind it, opposite FACING, whose face toward FACING is
     * sturdy; hasChunkAt is checked first so unloaded positions are never read, and one failing
     * cell rejects the device.
     */
    public static boolean supported(final Level level, final BlockPos root, final BlockState state) {
        for (final BlockPos cell : cells(root, state)) {
            final BlockPos backing = cell.relative(state.getValue(FACING).getOpposite());
            if (!level.hasChunkAt(backing) || !level.getBlockState(backing).isFaceSturdy(level, backing, state.getValue(FACING))) {
                return false;
            }
        }
        return true;
    }
    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Emitters face away from the clicked surface and other kinds face back toward the placer;
        // a vertical facing has no natural up, so the placer's horizontal direction becomes UP.
        Direction facing = kind == ChamberDevice.EMITTER
                ? context.getClickedFace()
                : context.getHorizontalDirection().getOpposite();
        Direction up = facing.getAxis() == Direction.Axis.Y
                ? context.getHorizontalDirection()
                : Direction.UP;
        // Buttons take the clicked face as UP, so their post stacks away from that surface, and
        // FACING is picked perpendicular to it.
        if (kind == ChamberDevice.BUTTON) {
            up = context.getClickedFace();
            facing = up.getAxis() == Direction.Axis.Y
                    ? context.getHorizontalDirection().getOpposite()
                    : Direction.UP;
        }
        final BlockState state = this.defaultBlockState().setValue(FACING, facing).setValue(UP, up);
        final Level level = context.getLevel();
        // Only emitters need a backing wall; returning null cancels the placement.
        if (kind == ChamberDevice.EMITTER && !supported(level, context.getClickedPos(), state)) {
            return null;
        }
        // Each cell must be loaded, inside build height and the world border, replaceable, and
        // editable by the placer when there is one. It must also be free of entities overlapping
        // that cell's own shape, checked with the PART value it will receive.
        for (int i = 0; i < kind.width * kind.height; i++) {
            final BlockPos cellPos = cell(context.getClickedPos(), state, i);
            final BlockState partState = state.setValue(PART, i);
            if (!level.hasChunkAt(cellPos) || level.isOutsideBuildHeight(cellPos)
                    || !level.getWorldBorder().isWithinBounds(cellPos)
                    || !level.getBlockState(cellPos).canBeReplaced(context)
                    || (context.getPlayer() != null && !level.mayInteract(context.getPlayer(), cellPos))
                    || !level.isUnobstructed(partState, cellPos, CollisionContext.empty())) {
                return null;
            }
        }
        return state;
    }
    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
            final LivingEntity placer, final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server, and only when the root was placed, fills parts 1 onward; clients
        // receive them through the block updates.
        if (level.isClientSide || state.getValue(PART) != 0) {
            return;
        }
        for (int i = 1; i < kind.width * kind.height; i++) {
            level.setBlock(cell(pos, state, i), state.setValue(PART, i), Block.UPDATE_ALL);
        }
    }
    @Override
    public RenderShape getRenderShape(final BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
    /**
     * Maps a box in device-local units to world space around center. Local x runs along right from
     * the left edge, y along UP from the bottom, and z along FACING from the cell's back (0) to
     * its front (1). The two-corner AABB constructor orders min and max, so axes pointing in
     * negative world directions still give a valid box.
     */
    private static AABB localBox(final BlockPos root, final BlockState state, final AABB b) {
        final ChamberDevice device = ((ChamberDeviceBlock) state.getBlock()).kind;
        final Vec3 center = center(root, state);
        final Vec3 right = Vec3.atLowerCornerOf(right(state).getNormal());
        final Vec3 up = Vec3.atLowerCornerOf(state.getValue(UP).getNormal());
        final Vec3 front = Vec3.atLowerCornerOf(state.getValue(FACING).getNormal());
        return new AABB(
                center.add(right.scale(b.minX - device.width * 0.5))
                        .add(up.scale(b.minY - device.height * 0.5))
                        .add(front.scale(b.minZ - 0.5)),
                center.add(right.scale(b.maxX - device.width * 0.5))
                        .add(up.scale(b.maxY - device.height * 0.5))
                        .add(front.scale(b.maxZ - 0.5)));
    }
    /**
     * Fixed device-local region 0.38 to 2.62 across and 0.01 to 2.08 high; its x range matches the
     * outer edges of the door panels in buildShape.
     */
    public static AABB passage(final BlockPos root, final BlockState state) {
        return localBox(root, state, new AABB(0.38, 0.01, 0.2, 2.62, 2.08, 0.85));
    }
    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
            final CollisionContext context) {
        return shape(state, pos);
    }
    @Override
    public VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
            final CollisionContext context) {
        return shape(state, pos);
    }
    private VoxelShape shape(final BlockState state, final BlockPos pos) {
        // Built at ZERO, so origin yields the root relative to this cell and the result is already
        // in this cell's coordinates; it then depends on the state alone, which is why caching by
        // state works.
        return SHAPES.computeIfAbsent(state, blockState -> buildShape(blockState, BlockPos.ZERO));
    }
    private VoxelShape buildShape(final BlockState state, final BlockPos pos) {
        final java.util.ArrayList<AABB> boxes = new java.util.ArrayList<>();
        if (kind == ChamberDevice.BUTTON) {
            boxes.add(new AABB(0.125, 0, 0.125, 0.875, 0.13, 0.875));
            boxes.add(new AABB(0.32, 0.13, 0.32, 0.68, 1.20, 0.68));
            boxes.add(new AABB(0.25, 1.20, 0.25, 0.75, 1.45, 0.75));
        } else if (kind == ChamberDevice.EMITTER) {
            boxes.add(new AABB(0, 0.15, 0, 0.23, 2.85, 0.12));
            boxes.add(new AABB(1.77, 0.15, 0, 2.00, 2.85, 0.12));
            boxes.add(new AABB(0.23, 0.15, 0, 1.77, 0.315, 0.12));
            boxes.add(new AABB(0.23, 2.685, 0, 1.77, 2.85, 0.12));
        } else {
            // Frame around a round opening of the given radius, approximated by 24 rows
            final double cy = 0.9588093999999998;
            final double radius = 1.12;
            final double bottom = 0.0;
            // The solid bar above the opening runs from its top to 3.0 across the full 3-unit
            // width.
            final double top = cy + radius;
            boxes.add(new AABB(0, top, 0.30, 3.00, 3.00, 0.67));
            // The opening is cut into 24 equal rows from 0 to top, each leaving frame outside the
            // circle's chord at the row's mid-height, half = sqrt(r² - h²). For row 0, mid-height
            // ≈ 0.043, h ≈ -0.916 and half ≈ 0.645, so the left box spans 0 to about 0.855.
            for (int row = 0; row < 24; row++) {
                final double y = top * row / 24.0;
                final double yy = top * (row + 1) / 24.0;
                final double height = (y + yy) * 0.5 - cy;
                final double half = Math.sqrt(radius * radius - height * height);
                boxes.add(new AABB(0, y, 0.30, 1.5 - half, yy, 0.67));
                boxes.add(new AABB(1.5 + half, y, 0.30, 3.00, yy, 0.67));
            }
            // Each panel slides back from the centre by gap = radius × OPEN / 16: OPEN 8 gives
            // 0.56, leaving panels 0.38–0.94 and 2.06–2.62. At 16 no panels are added.
            final double gap = radius * state.getValue(OPEN) / 16.0;
            if (state.getValue(OPEN) < 16) {
                boxes.add(new AABB(1.5 - radius, bottom, 0.36, 1.5 - gap, top, 0.62));
                boxes.add(new AABB(1.5 + gap, bottom, 0.36, 1.5 + radius, top, 0.62));
            }
        }
        VoxelShape result = Shapes.empty();
        final BlockPos root = origin(pos, state);
        for (final AABB box : boxes) {
            final AABB actual = localBox(root, state, box).move(-pos.getX(), -pos.getY(), -pos.getZ());
            result = Shapes.or(result, Shapes.create(actual));
        }
        // Intersecting with the unit block keeps only the portion inside this cell, so each PART
        // gets its own slice of the device.
        return Shapes.join(result, Shapes.block(), BooleanOp.AND);
    }
    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Only the root holds a block entity; every other cell reaches it through origin.
        return state.getValue(PART) == 0 ? new ChamberDeviceBlockEntity(pos, state) : null;
    }
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
            final BlockState state, final BlockEntityType<T> type) {
        return laserTicker(type, ModPortals.CHAMBER_DEVICE_ENTITY, ChamberDeviceBlockEntity::tick);
    }
    @Override
    protected InteractionResult useLaser(final BlockState state, final Level level, final BlockPos pos,
            final Player player, final BlockHitResult hit) {
        // Spectators pass through without touching the device.
        if (player.isSpectator()) {
            return InteractionResult.PASS;
        }
        final BlockPos root = origin(pos, state);
        // The work runs only on the server, against the root's block entity, while both sides
        // return SUCCESS.
        if (!level.isClientSide && level.getBlockEntity(root) instanceof ChamberDeviceBlockEntity be) {
            // Permitted players who are sneaking open the screen; otherwise buttons and doors
            // activate, and emitters open the screen only for permitted players.
            if (PortalAuthoringScreenHandler.permitted(player) && player.isShiftKeyDown()
                    && level.mayInteract(player, root)) {
                Platform.openScreen(player, be);
            } else if (kind == ChamberDevice.BUTTON || kind == ChamberDevice.DOOR) {
                be.activate();
            } else if (PortalAuthoringScreenHandler.permitted(player)
                    && level.mayInteract(player, root)) {
                Platform.openScreen(player, be);
            }
        }
        return InteractionResult.SUCCESS;
    }
    @Override
    public boolean isSignalSource(final BlockState state) {
        return kind == ChamberDevice.BUTTON;
    }
    @Override
    public int getSignal(final BlockState state, final BlockGetter level, final BlockPos pos,
            final Direction direction) {
        // Only buttons emit power, read from the root's block entity, so every cell outputs the
        // same strength and cells without a reachable root emit 0.
        return kind == ChamberDevice.BUTTON
                && level.getBlockEntity(origin(pos, state)) instanceof ChamberDeviceBlockEntity be
                ? be.output() : 0;
    }
    @Override
    public int getDirectSignal(final BlockState state, final BlockGetter level, final BlockPos pos,
            final Direction direction) {
        // Strong power equals weak power, so blocks touching a button cell are strongly powered
        // too.
        return getSignal(state, level, pos, direction);
    }
    @Override
    public void onRemove(final BlockState oldState, final Level level, final BlockPos pos,
            final BlockState next, final boolean moved) {
        // Changes within this block, such as new OPEN values, skip the multi-cell teardown.
        if (oldState.getBlock() == next.getBlock()) {
            super.onRemove(oldState, level, pos, next, moved);
            return;
        }
        final BlockPos root = origin(pos, oldState);
        // The portal is removed through the root's block entity before the base removal handling
        // runs.
        if (!level.isClientSide && level.getBlockEntity(root) instanceof ChamberDeviceBlockEntity be) {
            be.removePortal();
        }
        super.onRemove(oldState, level, pos, next, moved);
        if (level.isClientSide) {
            return;
        }
        // Siblings are cleared only while they still carry the expected PART, FACING and UP, so a
        // different device now at one of those positions is left alone. Each cleared cell runs
        // this method again, but cells already gone fail is(this), so the cascade ends.
        for (int i = 0; i < kind.width * kind.height; i++) {
            final BlockPos other = cell(root, oldState, i);
            if (other.equals(pos)) {
                continue;
            }
            final BlockState otherState = level.getBlockState(other);
            if (otherState.is(this) && otherState.getValue(PART) == i
                    && otherState.getValue(FACING) == oldState.getValue(FACING)
                    && otherState.getValue(UP) == oldState.getValue(UP)) {
                level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // Neighbours of the removed cell are updated so blocks reading a button's output
        // recalculate it.
        level.updateNeighborsAt(pos, this);
    }
}
