package net.draviria.justifylasers.loader.neoforge.block;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.loader.neoforge.bridge.BridgeGeometry;
import net.draviria.justifylasers.loader.neoforge.chamber.ChamberDecor;
import net.draviria.justifylasers.loader.neoforge.chamber.MonitorGeometry;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One piece of a multi-block chamber decoration with a per-type size. Every cell shares a single
 * {@link ChamberDecor} and its orientation ({@code FACING}) and has its own {@code PART} index
 * ({@code 0..width*height-1}); only the {@code PART} 0 cell carries a block entity.
 */
public final class ChamberDecorBlock extends LaserBlock {

    /** The way the decoration faces; it hangs off the surface behind it. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * The range caps a decoration at 6 cells. A kind with width * height above 6 would make
     * setValue throw when placing siblings.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 5);

    /** The decoration this block represents. */
    public final ChamberDecor kind;

    public ChamberDecorBlock(BlockBehaviour.Properties settings, ChamberDecor kind) {
        // Shapes depend on the origin block entity, so they must not be cached per state.
        super(settings.dynamicShape(), s -> new ChamberDecorBlock(s, kind));
        this.kind = kind;
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.SOUTH).setValue(PART, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Both properties must be registered, or setValue and getValue on them throw.
        b.add(FACING, PART);
    }

    // --- Geometry: where each cell sits relative to the origin cell --------------------

    /** The "right" horizontal of the decoration for a given orientation - what PART indexes along. */
    public static Direction right(BlockState state) {
        // A vertical facing has no horizontal "right" to project from; it spreads along east.
        return state.getValue(FACING).getAxis().isHorizontal()
                ? state.getValue(FACING).getCounterClockWise()
                : Direction.EAST;
    }

    /**
     * The decoration's orientation as a quaternion, built from FACING: each facing is a single
     * axis-angle rotation ({@code rotationY}/{@code rotationX} of 0, ±90° or 180°).
     */
    public static Quaternionf rotation(BlockState state) {
        return switch (state.getValue(FACING)) {
            case NORTH -> new Quaternionf().rotationY((float) Math.PI);
            case SOUTH -> new Quaternionf();
            case EAST -> new Quaternionf().rotationY((float) (Math.PI / 2));
            case WEST -> new Quaternionf().rotationY((float) (-Math.PI / 2));
            case UP -> new Quaternionf().rotationX((float) (-Math.PI / 2));
            case DOWN -> new Quaternionf().rotationX((float) (Math.PI / 2));
        };
    }

    /** The world position of cell {@code part} given where the origin cell ({@code root}) sits. */
    public static BlockPos cell(BlockPos root, BlockState state, int part) {
        int w = ((ChamberDecorBlock) state.getBlock()).kind.width;
        // Cells fill rows along right, then go up. Example: w = 2, part 3 is 1 right and 1 up.
        return root.relative(right(state), part % w).above(part / w);
    }

    /** Walk a clicked/neighbour cell back to the origin cell (where the block entity lives). */
    public static BlockPos origin(BlockPos pos, BlockState state) {
        int w = ((ChamberDecorBlock) state.getBlock()).kind.width;
        int part = state.getValue(PART);
        // Unary minus binds before %, so this is (-part) % w, and Java's remainder keeps the
        // dividend's sign. It equals -(part % w). Example: w = 3, part = 4 gives -1 along right
        // and 1 down, undoing cell().
        return pos.relative(right(state), -part % w).below(part / w);
    }

    public static List<BlockPos> cells(BlockPos root, BlockState state) {
        var out = new ArrayList<BlockPos>();
        ChamberDecor kind = ((ChamberDecorBlock) state.getBlock()).kind;
        for (int i = 0; i < kind.width * kind.height; i++) out.add(cell(root, state, i));
        return out;
    }

    /** The box for a decoration rooted at {@code root}: the origin cell through the far-end cell. */
    public static AABB bounds(BlockPos root, BlockState state) {
        ChamberDecor kind = ((ChamberDecorBlock) state.getBlock()).kind;
        // Right and up both grow with the index, so the last cell is the corner opposite root.
        return new AABB(root).minmax(new AABB(cell(root, state, kind.width * kind.height - 1)));
    }

    // --- Placement --------------------------------------------------------------------

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getClickedFace();
        // A decoration hangs off a vertical surface: no floor placement, and no ceiling placement
        // except for the camera, which mounts under the ceiling facing down.
        if (facing == Direction.UP || (facing == Direction.DOWN && kind != ChamberDecor.CAMERA)) return null;
        BlockState state = defaultBlockState().setValue(FACING, facing);
        Level level = context.getLevel();
        // getClickedPos is where the block goes, so the block behind it must offer a sturdy face
        // toward it.
        BlockPos mountPos = context.getClickedPos().relative(facing.getOpposite());
        if (!level.getBlockState(mountPos).isFaceSturdy(level, mountPos, facing)) return null;
        // Every cell must be replaceable, in range, and buildable by this player.
        for (BlockPos cell : cells(context.getClickedPos(), state)) {
            // Any failing cell cancels the whole placement. With no player, as from a dispenser,
            // the permission check is skipped.
            if (!level.hasChunkAt(cell) || level.isOutsideBuildHeight(cell)
                    || !level.getWorldBorder().isWithinBounds(cell)
                    || !level.getBlockState(cell).canBeReplaced(context)
                    || (context.getPlayer() != null && !level.mayInteract(context.getPlayer(), cell))) {
                return null;
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Siblings are spawned once, server-side, from the origin only. setBlock does not call
        // setPlacedBy, so they never re-spawn.
        if (level.isClientSide() || state.getValue(PART) != 0) return;
        for (int i = 1; i < kind.width * kind.height; i++) {
            // Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(cell(pos, state, i), state.setValue(PART, i), 3);
        }
    }

    // --- Rendering & collision --------------------------------------------------------

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The block itself draws nothing; it only provides interaction geometry.
        return RenderShape.INVISIBLE;
    }

    /** Each cell's picking volume. */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The angled monitor's fallback uses a shear of -12.
        if (kind.monitor()) {
            // Prefer the origin block entity's shape; fall back to a default tilt without one.
            return level.getBlockEntity(origin(pos, state)) instanceof ChamberDecorBlockEntity decor
                    ? decor.monitorShape(state.getValue(PART))
                    : monitorShape(state, 0, kind == ChamberDecor.MONITOR_ANGLED ? -12 : 0);
        }
        // The camera's box is the same for every facing.
        if (kind == ChamberDecor.CAMERA) return Shapes.box(0.1, 0.0, 0.05, 0.9, 1.0, 0.9);
        // The default covers SOUTH and the vertical facings. The thin side sits on the wall
        // behind: z = 0 for SOUTH, z = 1 for NORTH.
        double t = kind == ChamberDecor.SIGN ? 0.075 : 0.95; // the sign is a thin sliver against its wall
        return switch (state.getValue(FACING)) {
            case NORTH -> Shapes.box(0, 0, 1 - t, 1, 1, 1);
            case EAST -> Shapes.box(0, 0, 0, t, 1, 1);
            case WEST -> Shapes.box(1 - t, 0, 0, 1, 1, 1);
            default -> Shapes.box(0, 0, 0, 1, 1, t);
        };
    }

    /**
     * Cell {@code part}'s piece of a monitor: the monitor geometry boxes for {@code yaw} and
     * {@code shear}, clipped to this cell's column, rotated to FACING and snapped outward to the
     * 1/64 grid.
     */
    public static VoxelShape monitorShape(BlockState state, int yaw, int shear) {
        // Parts past 1 reuse column 1's clip, so the monitor geometry is cut into at most two
        // columns.
        int part = Math.min(1, state.getValue(PART));
        Quaternionf rotation = rotation(state);
        Direction right = right(state);
        var boxes = new ArrayList<AABB>();
        for (AABB b : MonitorGeometry.boxes(yaw, shear)) {
            // Clip the box to this cell's column, x in [part, part + 1], in monitor space.
            double mx0 = Math.max(part, b.minX), mx1 = Math.min(part + 1, b.maxX);
            if (mx1 <= mx0) continue; // no part of this box lives in this column
            AABB piece = null;
            for (double x : new double[] {mx0, mx1})
                for (double y : new double[] {b.minY, b.maxY})
                    for (double z : new double[] {b.minZ, b.maxZ}) {
                        // Rotate about the cell centre so the box stays inside the 0..1 cell.
                        var rel = rotation.transform(new Vector3f((float) x - 0.5F, (float) y - 0.5F, (float) z - 0.5F));
                        // Re-base the rotated corner around this cell's center.
                        rel.add(0.5F - part * right.getStepX(), 0.5F, 0.5F - part * right.getStepZ());
                        AABB point = new AABB(rel.x, rel.y, rel.z, rel.x, rel.y, rel.z);
                        // Rotations are whole quarter turns, so the bounds of the 8 rotated
                        // corners enclose the rotated box exactly.
                        piece = piece == null ? point : piece.minmax(point);
                    }
            // Outward-snapped to the 1/64 grid.
            piece = new AABB(Math.floor((piece.minX + 1e-6) * 64) / 64, Math.floor((piece.minY + 1e-6) * 64) / 64,
                    Math.floor((piece.minZ + 1e-6) * 64) / 64, Math.ceil((piece.maxX - 1e-6) * 64) / 64,
                    Math.ceil((piece.maxY - 1e-6) * 64) / 64, Math.ceil((piece.maxZ - 1e-6) * 64) / 64);
            boxes.add(piece);
        }
        return BridgeGeometry.union(boxes);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                        net.minecraft.world.phys.shapes.CollisionContext context) {
        // Collision uses the same geometry as picking.
        return getShape(state, level, pos, context);
    }

    // --- Block entity (origin cell only) ----------------------------------------------

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Non-origin cells have no block entity. Anything needing one must go through origin().
        return state.getValue(PART) == 0 ? new ChamberDecorBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> blockEntityType) {
        return laserTicker(blockEntityType, ModPortals.CHAMBER_DECOR_ENTITY,
                (l, p, s, e) -> ChamberDecorBlockEntity.tick(l, p, s, (ChamberDecorBlockEntity) e));
    }

    // --- Authoring ---------------------------------------------------------------------

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player,
                                         BlockHitResult hit) {
        // Whichever cell was clicked, the screen opens for the origin cell's block entity.
        if (!PortalAuthoringScreenHandler.permitted(player)) return InteractionResult.PASS;
        BlockPos root = origin(pos, state);
        // Permission is checked on the origin cell, not the clicked one. The screen opens
        // server-side only, but SUCCESS is returned on both sides.
        if (!level.isClientSide() && level.mayInteract(player, root)
                && level.getBlockEntity(root) instanceof ChamberDecorBlockEntity decor) {
            Platform.openScreen(player, decor);
        }
        return InteractionResult.SUCCESS;
    }

    // --- Breaking: a multi-block decoration breaks as one -----------------------------

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A change to the same block is a state update, not a break, so siblings must stay.
        if (state.getBlock() == newState.getBlock()) {
            super.onRemove(state, level, pos, newState, moved);
            return;
        }
        // Root comes from the old state, because the cell at pos already holds newState.
        BlockPos root = origin(pos, state);
        super.onRemove(state, level, pos, newState, moved);
        if (level.isClientSide()) return;
        // Break every sibling cell too, identified by block, part and facing.
        for (int i = 0; i < kind.width * kind.height; i++) {
            BlockPos cell = cell(root, state, i);
            BlockState here = level.getBlockState(cell);
            // Matching part and facing leaves an overlapping decoration of the same block
            // untouched. Each setBlock re-enters onRemove for that cell. Cells already turned to
            // air fail is(this), so the cascade ends.
            if (!cell.equals(pos) && here.is(this) && here.getValue(PART) == i && here.getValue(FACING) == state.getValue(FACING))
                level.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
