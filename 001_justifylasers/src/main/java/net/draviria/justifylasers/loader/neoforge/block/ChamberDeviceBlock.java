/*
 * Runs a multi-cell chamber device whose footprint is a width-by-height grid of cells, each
 * storing its own PART index. Cells are laid out in row-major order along right() (UP crossed with
 * FACING) and then along UP. Placement checks every cell, and setPlacedBy on cell 0 fills in the
 * rest. Only cell 0 holds the block entity, so use, redstone and removal all map back to it
 * through origin(). Shapes are built in gate-local units, moved into place by localBox and cached
 * per state in SHAPES.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draviria.justifylasers.loader.neoforge.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.loader.neoforge.chamber.ChamberDevice;
import net.draviria.justifylasers.loader.neoforge.physics.ClippedShapeUnion;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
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

/** One multi-cell chamber mechanism: a door, an emitter or a button. */
public final class ChamberDeviceBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * Second orientation axis for the footprint's rows, kept separate from FACING so a device can
     * lie flat or hang on a wall.
     */
    public static final EnumProperty<Direction> UP = EnumProperty.create("up", Direction.class);
    /** The cell index this block occupies; the origin cell is index 0. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
    /**
     * Door opening stage from 0 to 16. At 16 the door is fully open and its leaves no longer
     * collide.
     */
    public static final IntegerProperty OPEN = IntegerProperty.create("open", 0, 16);

    /**
     * Shared by every instance and keyed by the full state, which includes the block, so different
     * kinds never share an entry. Shapes are relative to the cell, so the state alone decides the
     * result.
     */
    private static final Map<BlockState, VoxelShape> SHAPES = new ConcurrentHashMap<>();
    public final ChamberDevice kind;

    public ChamberDeviceBlock(BlockBehaviour.Properties s, ChamberDevice kind) {
        // The factory passed to super rebuilds a block of the same kind from new properties.
        super(s, v -> new ChamberDeviceBlock(v, kind));
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH)
                .setValue(UP, Direction.UP).setValue(PART, 0).setValue(OPEN, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, UP, PART, OPEN);
    }

    /** World direction of the footprint's local x axis (its width). */
    public static Direction right(BlockState s) {
        // Cross product UP × FACING. For example, UP = (0,1,0) and FACING = SOUTH (0,0,1) give
        // (1·1−0·0, 0·0−0·1, 0·0−1·0) = (1,0,0), which is EAST.
        var v = Vec3.atLowerCornerOf(s.getValue(UP).getUnitVec3i())
                .cross(Vec3.atLowerCornerOf(s.getValue(FACING).getUnitVec3i()));
        return Direction.getApproximateNearest(v.x, v.y, v.z);
    }

    /** World position of footprint cell {@code part}, where the origin cell is {@code root}. */
    public static BlockPos cell(BlockPos root, BlockState s, int part) {
        int width = ((ChamberDeviceBlock) s.getBlock()).kind.width;
        // Row-major layout. With width 3, part 5 is 5 % 3 = 2 steps right and 5 / 3 = 1 step up.
        return root.relative(right(s), part % width).relative(s.getValue(UP), part / width);
    }

    public static BlockPos origin(BlockPos p, BlockState s) {
        int width = ((ChamberDeviceBlock) s.getBlock()).kind.width;
        // Inverse of cell(). Java truncates toward zero, so part 5 at width 3 gives −2 right and
        // −1 up, which returns to the root.
        return p.relative(right(s), -s.getValue(PART) % width).relative(s.getValue(UP), -s.getValue(PART) / width);
    }

    /** World center of the footprint. */
    public static Vec3 center(BlockPos root, BlockState s) {
        ChamberDevice k = ((ChamberDeviceBlock) s.getBlock()).kind;
        // Moves from the root's center by half the extra width and height. For width 3 and height
        // 2 that is +1 along right and +0.5 along up.
        return Vec3.atCenterOf(root)
                .add(Vec3.atLowerCornerOf(right(s).getUnitVec3i()).scale((k.width - 1) * 0.5))
                .add(Vec3.atLowerCornerOf(s.getValue(UP).getUnitVec3i()).scale((k.height - 1) * 0.5));
    }

    public static List<BlockPos> cells(BlockPos root, BlockState s) {
        ChamberDevice k = ((ChamberDeviceBlock) s.getBlock()).kind;
        var cells = new java.util.ArrayList<BlockPos>();
        // Returns width·height positions, indexed by PART.
        for (int i = 0; i < k.width * k.height; i++) cells.add(cell(root, s, i));
        return cells;
    }

    public static AABB bounds(BlockPos root, BlockState s) {
        ChamberDevice k = ((ChamberDeviceBlock) s.getBlock()).kind;
        // The last cell is the corner diagonally opposite the root, so the union of the two blocks
        // covers the whole grid.
        return new AABB(root).minmax(new AABB(cell(root, s, k.width * k.height - 1)));
    }

    /** Every cell must be backed by a loaded block with a sturdy face toward it. */
    public static boolean supported(Level w, BlockPos root, BlockState s) {
        for (BlockPos cell : cells(root, s)) {
            // The backing block sits behind the cell, opposite FACING. Its face pointing along
            // FACING is the one touching the cell. An unloaded backing chunk counts as
            // unsupported.
            BlockPos backing = cell.relative(s.getValue(FACING).getOpposite());
            if (!w.hasChunkAt(backing)
                    || !w.getBlockState(backing).isFaceSturdy(w, backing, s.getValue(FACING)))
                return false;
        }
        return true;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // Emitters face the clicked face, while other kinds face the player. UP is always chosen
        // at right angles to FACING, so right() never works from a zero cross product.
        var facing = kind == ChamberDevice.EMITTER ? c.getClickedFace() : c.getHorizontalDirection().getOpposite();
        var up = facing.getAxis() == Direction.Axis.Y ? c.getHorizontalDirection() : Direction.UP;
        if (kind == ChamberDevice.BUTTON) {
            // Buttons stand on the clicked surface: UP points away from it, and FACING is picked
            // at right angles to that.
            up = c.getClickedFace();
            facing = up.getAxis() == Direction.Axis.Y ? c.getHorizontalDirection().getOpposite() : Direction.UP;
        }
        var state = defaultBlockState().setValue(FACING, facing).setValue(UP, up);
        Level w = c.getLevel();
        // Only emitters need a sturdy backing.
        if (kind == ChamberDevice.EMITTER && !supported(w, c.getClickedPos(), state)) return null;
        // Every cell must be loaded, inside build height and the world border, replaceable,
        // allowed for the placing player, and free of entities for its own PART state. If any
        // check fails, the method returns null and placement is cancelled.
        for (int i = 0; i < kind.width * kind.height; i++) {
            BlockPos p = cell(c.getClickedPos(), state, i);
            var part = state.setValue(PART, i);
            if (!w.hasChunkAt(p) || w.isOutsideBuildHeight(p) || !w.getWorldBorder().isWithinBounds(p)
                    || !w.getBlockState(p).canBeReplaced(c)
                    || (c.getPlayer() != null && !w.mayInteract(c.getPlayer(), p))
                    || !w.isUnobstructed(part, p, net.minecraft.world.phys.shapes.CollisionContext.empty()))
                return null;
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level w, BlockPos p, BlockState s, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(w, p, s, placer, stack);
        // Runs on the server and only for cell 0. The loop starts at 1 because cell 0 is p itself.
        if (w.isClientSide() || s.getValue(PART) != 0) return;
        for (int i = 1; i < kind.width * kind.height; i++)
            w.setBlock(cell(p, s, i), s.setValue(PART, i), Block.UPDATE_ALL);
    }

    @Override
    public RenderShape getRenderShape(BlockState s) {
        // The block model is not drawn for any cell.
        return RenderShape.INVISIBLE;
    }

    /** The open passage through the device, in world coordinates. */
    public static AABB passage(BlockPos root, BlockState s) {
        // Gate-local units: x 0.38..2.62, y 0.01..2.08 from the bottom cell, z 0.20..0.85.
        return localBox(root, s, new AABB(0.38, 0.01, 0.2, 2.62, 2.08, 0.85));
    }

    @Override
    public VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        // Outline and collision use the same cached shape.
        return shape(s, p);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        return shape(s, p);
    }

    private VoxelShape shape(BlockState s, BlockPos p) {
        // Only doors read OPEN, so other kinds reset it to 0 and share one cache entry for all
        // OPEN values. The shape is built at BlockPos.ZERO because it is relative to the cell.
        var key = kind == ChamberDevice.DOOR ? s : s.setValue(OPEN, 0);
        return SHAPES.computeIfAbsent(key, state -> buildShape(state, BlockPos.ZERO));
    }

    /**
     * Each cell's shape is the whole device's boxes, expressed relative to that cell and handed to
     * ClippedShapeUnion.block.
     */
    private VoxelShape buildShape(BlockState s, BlockPos p) {
        // Gate local units; one cell is one block. x is local right, y local up, z along facing.
        var boxes = new java.util.ArrayList<AABB>();
        if (kind == ChamberDevice.BUTTON) {
            // A base plate 0.13 high, a narrower post up to 1.2, then a wider cap up to 1.45.
            boxes.add(new AABB(0.125, 0.0, 0.125, 0.875, 0.13, 0.875));
            boxes.add(new AABB(0.32, 0.13, 0.32, 0.68, 1.2, 0.68));
            boxes.add(new AABB(0.25, 1.2, 0.25, 0.75, 1.45, 0.75));
        } else if (kind == ChamberDevice.EMITTER) {
            // A frame 2 wide and 0.12 deep: two side posts 0.23 wide plus top and bottom bars,
            // with an empty interior.
            boxes.add(new AABB(0.0, 0.15, 0.0, 0.23, 2.85, 0.12));
            boxes.add(new AABB(1.77, 0.15, 0.0, 2.0, 2.85, 0.12));
            boxes.add(new AABB(0.23, 0.15, 0.0, 1.77, 0.315, 0.12));
            boxes.add(new AABB(0.23, 2.685, 0.0, 1.77, 2.85, 0.12));
        } else {
            // Door: a wall above the opening and 24 rows of slabs tracing a circular arc
            // on each side, plus two leaves that slide apart as OPEN rises.
            double cy = 0.9588093999999998, radius = 1.12, bottom = 0.0, top = cy + radius;
            boxes.add(new AABB(0, top, 0.3, 3, 3, 0.67));
            for (int i = 0; i < 24; i++) {
                // The rise up to top is cut into 24 equal slices. dx is the circle's half-width at
                // each slice's middle, so the side slabs leave an arched opening centred on x =
                // 1.5. For i = 0, y1 ≈ 0.087, dy ≈ −0.916 and dx ≈ 0.645, so the floor opening
                // runs from x ≈ 0.855 to 2.145.
                double y0 = top * i / 24.0, y1 = top * (i + 1) / 24.0;
                double dy = (y0 + y1) * 0.5 - cy;
                double dx = Math.sqrt(radius * radius - dy * dy);
                boxes.add(new AABB(0, y0, 0.30, 1.5 - dx, y1, 0.67));
                boxes.add(new AABB(1.5 + dx, y0, 0.30, 3, y1, 0.67));
            }
            // At OPEN 8, travel = 0.56, so the leaves span 0.38..0.94 and 2.06..2.62. 1.5 − radius
            // = 0.38 matches the passage's x range.
            double travel = radius * s.getValue(OPEN) / 16.0;
            if (s.getValue(OPEN) < 16) { // the leaves collide until fully open
                boxes.add(new AABB(1.5 - radius, bottom, 0.36, 1.5 - travel, top, 0.62));
                boxes.add(new AABB(1.5 + travel, bottom, 0.36, 1.5 + radius, top, 0.62));
            }
        }
        var local = new java.util.ArrayList<AABB>(boxes.size());
        // With p at ZERO, root is the origin offset from this cell, so the boxes end up positioned
        // relative to the cell.
        BlockPos root = origin(p, s);
        for (AABB box : boxes)
            local.add(localBox(root, s, box).move(-p.getX(), -p.getY(), -p.getZ()));
        return ClippedShapeUnion.block(local);
    }

    /** Gate-local AABB to world coordinates, with y measured from the bottom cell. */
    private static AABB localBox(BlockPos root, BlockState s, AABB b) {
        // Local x runs along right, y along up and z along FACING, with local (width/2, height/2,
        // 0.5) placed at center(). For width 3, local x = 0 lands at root center + 1 − 1.5, which
        // is the root's edge. The AABB corner constructor sorts each axis, so negative world axes
        // still give a valid box.
        ChamberDevice k = ((ChamberDeviceBlock) s.getBlock()).kind;
        Vec3 center = center(root, s);
        Vec3 right = Vec3.atLowerCornerOf(right(s).getUnitVec3i());
        Vec3 up = Vec3.atLowerCornerOf(s.getValue(UP).getUnitVec3i());
        Vec3 facing = Vec3.atLowerCornerOf(s.getValue(FACING).getUnitVec3i());
        return new AABB(
                center.add(right.scale(b.minX - k.width * 0.5))
                        .add(up.scale(b.minY - k.height * 0.5)).add(facing.scale(b.minZ - 0.5)),
                center.add(right.scale(b.maxX - k.width * 0.5))
                        .add(up.scale(b.maxY - k.height * 0.5)).add(facing.scale(b.maxZ - 0.5)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
        // Only the origin cell keeps state. Other cells reach it through origin().
        return s.getValue(PART) == 0 ? new ChamberDeviceBlockEntity(p, s) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level w, BlockState s, BlockEntityType<T> t) {
        // The lambda casts because laserTicker is given the matching block entity type.
        return laserTicker(t, net.draviria.justifylasers.loader.neoforge.registry.ModPortals.CHAMBER_DEVICE_ENTITY,
                (level, pos, state, blockEntity) -> ChamberDeviceBlockEntity.tick(level, pos, state,
                        (ChamberDeviceBlockEntity) blockEntity));
    }

    @Override
    protected InteractionResult useLaser(BlockState s, Level w, BlockPos p, Player player, BlockHitResult hit) {
        // Spectators get PASS. Every other click returns SUCCESS on both sides, even when nothing
        // happens.
        if (player.isSpectator()) return InteractionResult.PASS;
        BlockPos root = origin(p, s);
        if (!w.isClientSide() && w.getBlockEntity(root) instanceof ChamberDeviceBlockEntity be) {
            // On the server, a permitted player who is sneaking opens the screen for any kind. A
            // plain click activates buttons and doors. For emitters, a plain click opens the
            // screen, but only for a permitted player.
            if (PortalAuthoringScreenHandler.permitted(player) && player.isShiftKeyDown()
                    && w.mayInteract(player, root))
                Platform.openScreen(player, be);
            else if (kind == ChamberDevice.BUTTON || kind == ChamberDevice.DOOR)
                be.activate();
            else if (PortalAuthoringScreenHandler.permitted(player) && w.mayInteract(player, root))
                Platform.openScreen(player, be);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isSignalSource(BlockState s) {
        // Only the button emits redstone.
        return kind == ChamberDevice.BUTTON;
    }

    @Override
    public int getSignal(BlockState s, BlockGetter w, BlockPos p, Direction d) {
        // Each button cell reports the origin's output() in every direction. getDirectSignal
        // returns the same value, so the button powers neighbours strongly.
        return kind == ChamberDevice.BUTTON && w.getBlockEntity(origin(p, s)) instanceof ChamberDeviceBlockEntity be
                ? be.output() : 0;
    }

    @Override
    public int getDirectSignal(BlockState s, BlockGetter w, BlockPos p, Direction d) {
        return getSignal(s, w, p, d);
    }

    @Override
    public void onRemove(BlockState s, Level w, BlockPos p, BlockState next, boolean moved) {
        // Changes within the same block, such as OPEN moving, keep the device intact.
        if (s.getBlock() == next.getBlock()) {
            super.onRemove(s, w, p, next, moved);
            return;
        }
        BlockPos root = origin(p, s);
        // The portal is dropped before the other cells are cleared.
        if (!w.isClientSide() && w.getBlockEntity(root) instanceof ChamberDeviceBlockEntity be)
            be.removePortal();
        super.onRemove(s, w, p, next, moved);
        if (w.isClientSide()) return;
        // A sibling is cleared only if it matches its expected PART and orientation, so a
        // neighbouring device of the same block survives. Each cleared cell re-enters onRemove,
        // but cells that are already air fail the is(this) check, so the chain ends.
        for (int i = 0; i < kind.width * kind.height; i++) {
            BlockPos other = cell(root, s, i);
            if (other.equals(p)) continue;
            BlockState state = w.getBlockState(other);
            if (state.is(this) && state.getValue(PART) == i
                    && state.getValue(FACING) == s.getValue(FACING) && state.getValue(UP) == s.getValue(UP))
                w.setBlock(other, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Lets neighbours such as redstone react once the device is gone.
        w.updateNeighborsAt(p, this);
    }
}
