/*
 * Places and maintains a multi-cell chamber device as a grid of blocks sharing one ChamberDevice
 * kind, with PART indexing each cell and only the root cell (PART 0) holding a block entity.
 * FACING, UP and the derived right direction span the grid; cell, origin, center and localBox
 * convert between part indices, the root position and device-local box coordinates. Placement
 * checks every cell, setPlacedBy fills the grid from the root, and onRemove removes the root
 * entity's portal and clears the other cells. Shapes are built from local boxes once per state and
 * cached in one shared map; use, redstone output and ticking all go through the root's
 * ChamberDeviceBlockEntity.
 */
package net.draviria.justifylasers.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draviria.justifylasers.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.chamber.ChamberDevice;
import net.draviria.justifylasers.physics.ClippedShapeUnion;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ChamberDeviceBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * Second orientation axis, independent of FACING; grid rows stack along it.
     */
    public static final EnumProperty<Direction> UP = EnumProperty.create("up", Direction.class);
    /**
     * Index of this cell in the grid, row by row: column is PART % width and row is PART / width;
     * the range allows up to nine cells.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
    /**
     * Door opening in sixteenths: 0 is closed and 16 is fully open; only door shapes read it.
     */
    public static final IntegerProperty OPEN = IntegerProperty.create("open", 0, 16);

    /**
     * One cache for every instance, keyed by block state; computeIfAbsent on a ConcurrentHashMap
     * builds each missing entry once, even under concurrent calls.
     */
    private static final Map<BlockState, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    public final ChamberDevice kind;

    public ChamberDeviceBlock(BlockBehaviour.Properties properties, ChamberDevice kind) {
        super(properties, props -> new ChamberDeviceBlock(props, kind));
        this.kind = kind;
        this.registerDefaultState(this.getStateDefinition().any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(UP, Direction.UP)
                .setValue(PART, 0)
                .setValue(OPEN, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, UP, PART, OPEN);
    }

    /**
     * Grid column direction: the cross product UP × FACING, snapped to the nearest Direction.
     * Example: UP up and FACING south give (1,0,0), so columns run east.
     */
    public static Direction right(BlockState state) {
        Vec3 cross = Vec3.atLowerCornerOf(state.getValue(UP).getUnitVec3i())
                .cross(Vec3.atLowerCornerOf(state.getValue(FACING).getUnitVec3i()));
        return Direction.getApproximateNearest(cross.x, cross.y, cross.z);
    }

    /**
     * Steps part % width along right and part / width along UP from root. Example: width 3 and
     * part 4 give one step right and one step up.
     */
    public static BlockPos cell(BlockPos root, BlockState state, int part) {
        int width = ((ChamberDeviceBlock) state.getBlock()).kind.width;
        return root.relative(right(state), part % width).relative(state.getValue(UP), part / width);
    }

    /**
     * Inverse of cell: steps from any cell back to part 0. Unary minus applies before % and /, and
     * Java truncates toward zero, so part 4 at width 3 gives -1 and -1, which exactly undoes cell.
     */
    public static BlockPos origin(BlockPos pos, BlockState state) {
        int width = ((ChamberDeviceBlock) state.getBlock()).kind.width;
        return pos.relative(right(state), -state.getValue(PART) % width)
                .relative(state.getValue(UP), -state.getValue(PART) / width);
    }

    /**
     * Root cell centre moved (width - 1) / 2 along right and (height - 1) / 2 along UP; for width
     * 3 that is a shift of one block.
     */
    public static Vec3 center(BlockPos root, BlockState state) {
        ChamberDevice device = ((ChamberDeviceBlock) state.getBlock()).kind;
        Vec3 center = Vec3.atCenterOf(root);
        center = center.add(Vec3.atLowerCornerOf(right(state).getUnitVec3i()).scale((device.width - 1) * .5));
        return center.add(Vec3.atLowerCornerOf(state.getValue(UP).getUnitVec3i()).scale((device.height - 1) * .5));
    }

    /**
     * List index equals PART, because cells are added in part order.
     */
    public static List<BlockPos> cells(BlockPos root, BlockState state) {
        ChamberDevice device = ((ChamberDeviceBlock) state.getBlock()).kind;
        List<BlockPos> cells = new ArrayList<>();
        for (int i = 0; i < device.width * device.height; i++) cells.add(cell(root, state, i));
        return cells;
    }

    /**
     * The root cell and the last cell sit at opposite grid corners, so their combined box encloses
     * the whole device.
     */
    public static AABB bounds(BlockPos root, BlockState state) {
        ChamberDevice device = ((ChamberDeviceBlock) state.getBlock()).kind;
        return new AABB(root).minmax(new AABB(cell(root, state, device.width * device.height - 1)));
    }

    /**
     * Checks the block behind each cell, against FACING: it must be loaded and have a sturdy face
     * toward the device. An unloaded backing chunk counts as unsupported.
     */
    public static boolean supported(Level level, BlockPos root, BlockState state) {
        for (BlockPos cell : cells(root, state)) {
            BlockPos backing = cell.relative(state.getValue(FACING).getOpposite());
            if (!level.hasChunkAt(backing)
                    || !level.getBlockState(backing).isFaceSturdy(level, backing, state.getValue(FACING))) return false;
        }
        return true;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Emitters point out of the clicked surface; other kinds face back toward the player.
        Direction facing = this.kind == ChamberDevice.EMITTER
                ? context.getClickedFace()
                : context.getHorizontalDirection().getOpposite();
        // When facing is vertical, UP cannot also be vertical, so the player's horizontal
        // direction supplies it.
        Direction up = facing.getAxis() == Direction.Axis.Y
                ? context.getHorizontalDirection()
                : Direction.UP;
        // Buttons stand on the clicked face instead: UP points out of it, and facing is chosen
        // perpendicular to it.
        if (this.kind == ChamberDevice.BUTTON) {
            up = context.getClickedFace();
            facing = up.getAxis() == Direction.Axis.Y ? context.getHorizontalDirection().getOpposite() : Direction.UP;
        }
        BlockState state = this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(UP, up);
        Level level = context.getLevel();
        // Emitters also need every cell backed by a sturdy face.
        if (this.kind == ChamberDevice.EMITTER && !supported(level, context.getClickedPos(), state)) return null;
        // Every cell must be loaded, inside build height and the world border, replaceable, open
        // to the player and free of entities overlapping that part's own shape. Any failure
        // returns null, which cancels placement.
        for (int i = 0; i < this.kind.width * this.kind.height; i++) {
            BlockPos pos = cell(context.getClickedPos(), state, i);
            BlockState part = state.setValue(PART, i);
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.getBlockState(pos).canBeReplaced(context)
                    || (context.getPlayer() != null && !level.mayInteract(context.getPlayer(), pos))
                    || !level.isUnobstructed(part, pos, CollisionContext.empty())) return null;
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server copy of the root cell fills the grid. Each other cell gets the same
        // orientation and its own PART, with flag 3 to notify neighbours and clients.
        if (level.isClientSide() || state.getValue(PART) != 0) return;
        for (int i = 1; i < this.kind.width * this.kind.height; i++) {
            level.setBlock(cell(pos, state, i), state.setValue(PART, i), 3);
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /**
     * Converts a box in device-local units to world space around center. Local x runs along right
     * from 0 to width, y along UP from 0 to height, and z along FACING from 0 at the back face to
     * 1 at the front. AABB orders min and max per axis, so negative directions still give a valid
     * box.
     */
    private static AABB localBox(BlockPos root, BlockState state, AABB box) {
        ChamberDevice device = ((ChamberDeviceBlock) state.getBlock()).kind;
        Vec3 center = center(root, state);
        Vec3 right = Vec3.atLowerCornerOf(right(state).getUnitVec3i());
        Vec3 up = Vec3.atLowerCornerOf(state.getValue(UP).getUnitVec3i());
        Vec3 front = Vec3.atLowerCornerOf(state.getValue(FACING).getUnitVec3i());
        return new AABB(
                center.add(right.scale(box.minX - device.width * .5)).add(up.scale(box.minY - device.height * .5))
                        .add(front.scale(box.minZ - .5)),
                center.add(right.scale(box.maxX - device.width * .5)).add(up.scale(box.maxY - device.height * .5))
                        .add(front.scale(box.maxZ - .5)));
    }

    public static AABB passage(BlockPos root, BlockState state) {
        // Passage region in local units: x from 0.38 to 2.62, y from 0.01 to 2.08 and z from 0.2
        // to 0.85.
        return localBox(root, state, new AABB(.38, .01, .2, 2.62, 2.08, .85));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, pos);
    }

    private VoxelShape shape(BlockState state, BlockPos pos) {
        // only the door's shape depends on how far it is open
        BlockState key = this.kind == ChamberDevice.DOOR ? state : state.setValue(OPEN, 0);
        // Building at BlockPos.ZERO is enough, because buildShape translates its result into the
        // cell's own frame. The shape then depends only on state (PART, orientation and OPEN), so
        // caching by state alone is correct.
        return SHAPES.computeIfAbsent(key, shapeState -> buildShape(shapeState, BlockPos.ZERO));
    }

    private VoxelShape buildShape(BlockState state, BlockPos pos) {
        List<AABB> boxes = new ArrayList<>();
        if (this.kind == ChamberDevice.BUTTON) {
            // Button: a base plate, a post and a cap, stacked along UP inside one cell.
            boxes.add(new AABB(.125, 0, .125, .875, .13, .875));
            boxes.add(new AABB(.32, .13, .32, .68, 1.2, .68));
            boxes.add(new AABB(.25, 1.2, .25, .75, 1.45, .75));
        } else if (this.kind == ChamberDevice.EMITTER) {
            // Emitter: a thin frame at the back face, made of two side posts plus a bottom bar and
            // a top bar.
            boxes.add(new AABB(0, .15, 0, .23, 2.85, .12));
            boxes.add(new AABB(1.77, .15, 0, 2, 2.85, .12));
            boxes.add(new AABB(.23, .15, 0, 1.77, .315, .12));
            boxes.add(new AABB(.23, 2.685, 0, 1.77, 2.85, .12));
        } else {
            // door frame around a round opening, approximated row by row
            double cy = 0.9588093999999998;
            double radius = 1.12;
            double bottom = 0;
            // The round opening reaches from the floor to the circle's top; a header bar fills the
            // space above it up to height 3.
            double top = cy + radius;
            boxes.add(new AABB(0, top, .3, 3, 3, .67));
            // Each of the 24 rows takes its half-width from the circle's half-chord at the row's
            // mid-height, sqrt(radius² - (mid - cy)²). The frame fills from each outer edge in to
            // that chord.
            for (int row = 0; row < 24; row++) {
                double y = top * row / 24;
                double yy = top * (row + 1) / 24;
                double height = (y + yy) * .5 - cy;
                double half = Math.sqrt(radius * radius - height * height);
                boxes.add(new AABB(0, y, .3, 1.5 - half, yy, .67));
                boxes.add(new AABB(1.5 + half, y, .3, 3, yy, .67));
            }
            // Panels slide apart by gap = radius * OPEN / 16. At OPEN 8, each inner panel edge
            // sits 0.56 from the middle; at 16 both panels are left out. Panels use z 0.36 to
            // 0.62, inside the frame's 0.3 to 0.67.
            double gap = radius * state.getValue(OPEN) / 16;
            if (state.getValue(OPEN) < 16) {
                boxes.add(new AABB(1.5 - radius, bottom, .36, 1.5 - gap, top, .62));
                boxes.add(new AABB(1.5 + gap, bottom, .36, 1.5 + radius, top, .62));
            }
        }
        List<AABB> local = new ArrayList<>(boxes.size());
        // Boxes are placed relative to the device root and then moved into coordinates relative to
        // this cell, so each cell's shape sees the whole device offset by its own grid position.
        BlockPos root = origin(pos, state);
        for (AABB box : boxes) local.add(localBox(root, state, box).move(-pos.getX(), -pos.getY(), -pos.getZ()));
        return ClippedShapeUnion.block(local);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the root cell owns a block entity; every other cell reaches it through origin.
        return state.getValue(PART) == 0 ? new ChamberDeviceBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return laserTicker(type, ModPortals.CHAMBER_DEVICE_ENTITY,
                (blockLevel, blockPos, blockState, entity) -> ChamberDeviceBlockEntity.tick(blockLevel, blockPos,
                        blockState, entity));
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player,
                                          BlockHitResult hit) {
        // Spectators fall through to default handling.
        if (player.isSpectator()) return InteractionResult.PASS;
        BlockPos root = origin(pos, state);
        // Shift-use by a permitted player opens the authoring screen, which is checked first so
        // buttons and doors stay configurable. Otherwise buttons and doors activate for anyone,
        // and other kinds open the screen only for permitted players. Nothing runs on the client,
        // yet SUCCESS is still returned there.
        if (!level.isClientSide() && level.getBlockEntity(root) instanceof ChamberDeviceBlockEntity be) {
            if (PortalAuthoringScreenHandler.permitted(player) && player.isShiftKeyDown()
                    && level.mayInteract(player, root)) {
                Platform.openScreen(player, be);
            } else if (this.kind == ChamberDevice.BUTTON || this.kind == ChamberDevice.DOOR) {
                be.activate();
            } else if (PortalAuthoringScreenHandler.permitted(player) && level.mayInteract(player, root)) {
                Platform.openScreen(player, be);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return this.kind == ChamberDevice.BUTTON;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Every cell of a button, on every side, emits the root entity's output; with no matching
        // entity the signal is 0.
        return this.kind == ChamberDevice.BUTTON
                && level.getBlockEntity(origin(pos, state)) instanceof ChamberDeviceBlockEntity be ? be.output() : 0;
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Strong power matches weak power, so blocks touching the button are powered as well.
        return this.getSignal(state, level, pos, direction);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // A state change within this block, such as a new OPEN value, is not a removal, so the
        // grid is kept.
        if (state.getBlock() == next.getBlock()) {
            super.onRemove(state, level, pos, next, moved);
            return;
        }
        BlockPos root = origin(pos, state);
        // The root entity's portal is removed before the superclass handling runs.
        if (!level.isClientSide() && level.getBlockEntity(root) instanceof ChamberDeviceBlockEntity be)
            be.removePortal();
        super.onRemove(state, level, pos, next, moved);
        if (level.isClientSide()) return;
        // Clears the other cells, but only those still holding this block with the expected PART
        // and the same FACING and UP, so a neighbouring device of the same kind is left alone.
        // Each cleared cell runs this method again, and that run skips cells already turned to
        // air.
        for (int i = 0; i < this.kind.width * this.kind.height; i++) {
            BlockPos other = cell(root, state, i);
            if (other.equals(pos)) continue;
            BlockState otherState = level.getBlockState(other);
            if (otherState.is(this) && otherState.getValue(PART) == i
                    && otherState.getValue(FACING) == state.getValue(FACING)
                    && otherState.getValue(UP) == state.getValue(UP))
                level.setBlock(other, Blocks.AIR.defaultBlockState(), 3);
        }
        // Neighbours of the broken cell are notified, so blocks fed by a button's signal update.
        level.updateNeighborsAt(pos, this);
    }
}
