package net.draviria.justifylasers.block;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.bridge.BridgeGeometry;
import net.draviria.justifylasers.chamber.ChamberDecor;
import net.draviria.justifylasers.chamber.MonitorGeometry;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/// A composite chamber-decor block: a `width × height` patch of cells standing on a wall,
/// placed together as cells sharing one blockstate apart from their `part`. Cell 0
/// (`part=0`) is the origin; its block entity carries the kind's config.
public final class ChamberDecorBlock extends LaserBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    /** Cell index, `col + row·width` (row-major from the origin, columns running right, rows stacking upward). */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 5);

    public final ChamberDecor kind;

    public ChamberDecorBlock(BlockBehaviour.Properties settings, ChamberDecor kind) {
        // Shapes depend on the origin's block entity, so they can't be cached per state.
        super(settings.dynamicShape(), s -> new ChamberDecorBlock(s, kind));
        this.kind = kind;
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.SOUTH).setValue(PART, 0));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING, PART});
    }

    /// The patch's horizontal "right" — cell columns run along it. Always horizontal
    /// (facing up/down aliases to EAST).
    public static Direction right(BlockState state) {
        // For SOUTH this gives EAST.
        return state.getValue(FACING).getAxis().isHorizontal()
                ? state.getValue(FACING).getCounterClockWise()
                : Direction.EAST;
    }

    /// The rotation applied to block-local geometry for the block's facing (SOUTH is identity).
    public static Quaternionf rotation(BlockState state) {
        return switch (state.getValue(FACING)) {
            case NORTH -> new Quaternionf().rotationY((float) Math.PI);
            case EAST -> new Quaternionf().rotationY((float) (Math.PI / 2));
            case WEST -> new Quaternionf().rotationY((float) (-Math.PI / 2));
            case DOWN -> new Quaternionf().rotationX((float) (Math.PI / 2));
            case UP -> new Quaternionf().rotationX((float) (-Math.PI / 2));
            case SOUTH -> new Quaternionf();
        };
    }

    /// The world cell of patch index `index` given the origin cell.
    public static BlockPos cell(BlockPos origin, BlockState state, int index) {
        int width = ((ChamberDecorBlock) state.getBlock()).kind.width;
        // For example, with width 2, index 3 is 1 step right and 1 row up. origin() undoes this.
        return origin.relative(right(state), index % width).above(index / width);
    }

    /// The origin cell of a possibly-child cell.
    public static BlockPos origin(BlockPos pos, BlockState state) {
        int width = ((ChamberDecorBlock) state.getBlock()).kind.width;
        int part = state.getValue(PART);
        // For example, with width 2, part 3 steps 1 left and 1 down to reach the origin.
        return pos.relative(right(state), -(part % width)).below(part / width);
    }

    /// Every cell of the patch, cell 0 first.
    public static List<BlockPos> cells(BlockPos origin, BlockState state) {
        java.util.ArrayList<BlockPos> out = new java.util.ArrayList<>();
        ChamberDecor kind = ((ChamberDecorBlock) state.getBlock()).kind;
        for (int i = 0; i < kind.width * kind.height; i++) out.add(cell(origin, state, i));
        return out;
    }

    /// The whole patch's bounds.
    public static AABB bounds(BlockPos origin, BlockState state) {
        ChamberDecor kind = ((ChamberDecorBlock) state.getBlock()).kind;
        AABB origin1 = new AABB(origin);
        // Cells fill a rectangle rightward and upward, so the origin and the last cell are
        // opposite corners.
        AABB far = new AABB(cell(origin, state, kind.width * kind.height - 1));
        return origin1.minmax(far);
    }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        // Nothing mounts on a floor; only cameras may hang from a ceiling.
        if (face == Direction.UP || (face == Direction.DOWN && kind != ChamberDecor.CAMERA))
            return null;
        BlockState probe = defaultBlockState().setValue(FACING, face);
        // Only the clicked position needs a sturdy host face behind it.
        Level level = ctx.getLevel();
        BlockPos host = ctx.getClickedPos().relative(face.getOpposite());
        if (!level.getBlockState(host).isFaceSturdy(level, host, face))
            return null;
        // Every cell must be loaded, inside build height and the world border, replaceable, and
        // open to the player. With no player, the permission check is skipped. Returning null
        // cancels the placement.
        for (BlockPos cell : cells(ctx.getClickedPos(), probe))
            if (!level.hasChunkAt(cell) || level.isOutsideBuildHeight(cell)
                    || !level.getWorldBorder().isWithinBounds(cell)
                    || !level.getBlockState(cell).canBeReplaced(ctx)
                    || (ctx.getPlayer() != null && !level.mayInteract(ctx.getPlayer(), cell)))
                return null;
        return probe;
    }

    /// The origin fills in the remaining cells once its own placement succeeds.
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server origin fills the patch, at 1 … width·height-1. The cells were already
        // checked in getStateForPlacement.
        if (level.isClientSide() || state.getValue(PART) != 0) return;
        for (int i = 1; i < kind.width * kind.height; i++)
            level.setBlock(cell(pos, state, i), state.setValue(PART, i), Block.UPDATE_ALL);
    }

    public RenderShape getRenderShape(BlockState state) {
        // The block model is not drawn.
        return RenderShape.INVISIBLE;
    }

    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        if (kind.monitor()) {
            // A monitor cell's shape comes from the origin's block entity when present.
            return level.getBlockEntity(origin(pos, state)) instanceof ChamberDecorBlockEntity decor
                    ? decor.monitorShape(state.getValue(PART)) : monitorShape(state, 0,
                            kind == ChamberDecor.MONITOR_ANGLED ? -12 : 0); // fallback without a block entity
        }
        if (kind == ChamberDecor.CAMERA) return Shapes.box(0.1, 0.0, 0.05, 0.9, 1.0, 0.9); // stand, not a skim
        // A wall skim, flush against its host face.
        double d = kind == ChamberDecor.SIGN ? 0.075 : 0.95;
        return switch (state.getValue(FACING)) {
            case NORTH -> Shapes.box(0, 0, 1 - d, 1, 1, 1);
            case EAST -> Shapes.box(0, 0, 0, d, 1, 1);
            case WEST -> Shapes.box(1 - d, 0, 0, 1, 1, 1);
            // This also covers UP and DOWN. Placement only ever gives DOWN to cameras, which
            // return above.
            default -> Shapes.box(0, 0, 0, 1, 1, d);
        };
    }

    /// The union of a monitor cell's slice of the body, `BridgeGeometry.union`-merged.
    public static VoxelShape monitorShape(BlockState state, int yaw, int pitch) {
        // Slices are taken for column 0 or 1 only; parts above 1 reuse the second column.
        int cell = Math.min(1, state.getValue(PART));
        Quaternionf rotation = rotation(state);
        Direction right = right(state);
        java.util.ArrayList<AABB> parts = new java.util.ArrayList<>();
        for (AABB body : MonitorGeometry.boxes(yaw, pitch)) {
            double minX = Math.max(cell, body.minX), maxX = Math.min(cell + 1, body.maxX);
            // This body box doesn't reach the cell's column.
            if (maxX <= minX) continue;
            AABB world = null;
            for (double x : new double[]{minX, maxX})
                for (double y : new double[]{body.minY, body.maxY})
                    for (double z : new double[]{body.minZ, body.maxZ}) {
                        // The rotation is about the block centre, so corners are shifted by -0.5
                        // first. Rotating all eight corners and taking their bounds gives an
                        // axis-aligned box.
                        Vector3f p = rotation.transform(new Vector3f(
                                (float) x - 0.5f, (float) y - 0.5f, (float) z - 0.5f));
                        // The shift back also moves the slice into the cell's own space. For
                        // example, facing SOUTH (right = EAST) in cell 1, a body x of 1.2 gives
                        // 0.7 after centring, then 0.7 + 0.5 - 1 = 0.2.
                        p.add(0.5f - cell * right.getStepX(), 0.5f, 0.5f - cell * right.getStepZ());
                        AABB point = new AABB(p.x(), p.y(), p.z(), p.x(), p.y(), p.z());
                        world = world == null ? point : world.minmax(point);
                    }
            // Snap to the 1/64 grid, tolerating float noise from the rotation.
            world = new AABB(Math.floor((world.minX + 1e-6) * 64) / 64, Math.floor((world.minY + 1e-6) * 64) / 64,
                    Math.floor((world.minZ + 1e-6) * 64) / 64, Math.ceil((world.maxX - 1e-6) * 64) / 64,
                    Math.ceil((world.maxY - 1e-6) * 64) / 64, Math.ceil((world.maxZ - 1e-6) * 64) / 64);
            parts.add(world);
        }
        return net.draviria.justifylasers.bridge.BridgeGeometry.union(parts);
    }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Collision follows the same configured shape as selection.
        return getShape(state, level, pos, ctx);
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the patch origin carries the block entity.
        return state.getValue(PART) == 0 ? new ChamberDecorBlockEntity(pos, state) : null;
    }

    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        return laserTicker(type, ModPortals.CHAMBER_DECOR_ENTITY,
                (lvl, pos, st, decor) -> ChamberDecorBlockEntity.tick(lvl, pos, st, decor));
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // PASS lets other interactions handle the click when the player isn't permitted.
        if (!PortalAuthoringScreenHandler.permitted(player)) return InteractionResult.PASS;
        // Any part opens the origin's config (its block entity holds it).
        BlockPos origin = origin(pos, state);
        // Permission is checked at the origin, where the config lives. The client still returns
        // SUCCESS without opening anything.
        if (!level.isClientSide() && level.mayInteract(player, origin)
                && level.getBlockEntity(origin) instanceof ChamberDecorBlockEntity decor)
            Platform.openScreen(player, decor);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // A change that keeps this block, such as a state update, must not cascade, so only a real
        // removal breaks the rest of the patch.
        if (state.getBlock() == replacement.getBlock()) {
            super.onRemove(state, level, pos, replacement, moved);
            return;
        }
        // Break the sibling cells that still belong to this patch.
        BlockPos origin = origin(pos, state);
        super.onRemove(state, level, pos, replacement, moved);
        if (level.isClientSide()) return;
        for (int i = 0; i < kind.width * kind.height; i++) {
            BlockPos sibling = cell(origin, state, i);
            BlockState there = level.getBlockState(sibling);
            // Only a sibling with the expected part and the same facing is broken, so an
            // overlapping patch of the same block is left alone. Each sibling's own removal runs
            // this loop again, but cells already turned to air no longer match, so the cascade
            // stops.
            if (!sibling.equals(pos) && there.is(this)
                    && there.getValue(PART) == i && there.getValue(FACING) == state.getValue(FACING))
                level.setBlock(sibling, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
