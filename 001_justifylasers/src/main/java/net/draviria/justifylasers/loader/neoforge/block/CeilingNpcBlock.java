/*
 * Builds a hanging multiblock of up to 300 cells around a root cell, for one of two models chosen
 * by the wheatley flag. A static table maps each part index to an offset from the root, and
 * precomputed shapes clip the model geometry to each cell for four facings. Placing the root fills
 * the cells that the shape occupies, breaking an occupied part destroys the root, and removing the
 * root clears every matching part. Only the root carries the block entity and ticker.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import net.draviria.justifylasers.loader.neoforge.block.entity.CeilingNpcBlockEntity;
import net.draviria.justifylasers.loader.neoforge.npc.CeilingNpcGeometry;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CeilingNpcBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final int PARTS = 300;
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, PARTS - 1);
    /**
     * Part 4 is the root because the fifth offset, i = 4 in createOffsets, is (0, 0, 0).
     */
    public static final int ROOT = 4;
    public final boolean wheatley;

    private static final BlockPos[] OFFSETS = createOffsets();
    /**
     * Indexed by model (0 for the GLADOS geometry, 1 for WHEATLEY_BOSS), then rotation, then part.
     */
    private static final VoxelShape[][][] SHAPES = new VoxelShape[2][4][PARTS];

    static {
        // For every model and rotation, rotates the source boxes once, then cuts them against each
        // part's unit cube and shifts the pieces so that cube starts at the origin, giving the
        // local shape for a block at that part.
        for (int mode = 0; mode < 2; mode++) for (int rotation = 0; rotation < 4; rotation++) {
            double[][] source = mode == 0 ? CeilingNpcGeometry.GLADOS : CeilingNpcGeometry.WHEATLEY_BOSS;
            AABB[] boxes = new AABB[source.length];
            for (int i = 0; i < source.length; i++) {
                var b = source[i];
                boxes[i] = rotate(new AABB(b[0], b[1], b[2], b[3], b[4], b[5]), rotation);
            }
            for (int part = 0; part < PARTS; part++) {
                var cell = offset(part);
                var shape = Shapes.empty();
                var local = new AABB(cell);
                for (var box : boxes) if (box.intersects(local)) shape = Shapes.or(shape, Shapes.create(box.intersect(local).move(-cell.getX(), -cell.getY(), -cell.getZ())));
                SHAPES[mode][rotation][part] = shape.optimize();
            }
        }
    }

    /**
     * Turns the box a quarter turn per step about the vertical line x = z = 0.5 and keeps the
     * bounding box of the turned corners; one step maps corner offset (0.5, -0.5) to (0.5, 0.5). Y
     * is unchanged.
     */
    private static AABB rotate(AABB box, int rotation) {
        AABB result = null;
        for (double x : new double[]{box.minX, box.maxX}) for (double z : new double[]{box.minZ, box.maxZ}) {
            double dx = x - 0.5, dz = z - 0.5;
            for (int i = 0; i < rotation; i++) {
                double old = dx;
                dx = -dz;
                dz = old;
            }
            var point = new AABB(dx + 0.5, box.minY, dz + 0.5, dx + 0.5, box.maxY, dz + 0.5);
            result = result == null ? point : result.minmax(point);
        }
        return result;
    }

    public CeilingNpcBlock(BlockBehaviour.Properties settings, boolean wheatley) {
        super(settings.dynamicShape(), properties -> new CeilingNpcBlock(properties, wheatley));
        this.wheatley = wheatley;
        registerDefaultState(stateDefinition.any().setValue(PART, ROOT).setValue(FACING, Direction.SOUTH));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, PART); }

    private static BlockPos[] createOffsets() {
        var result = new BlockPos[PARTS];
        int index = 0;
        // The first 72 parts form a 3 by 3 column eight layers deep: x is i % 3 - 1, z is i / 3 %
        // 3 - 1, and every nine steps go one layer down.
        for (int i = 0; i < 72; i++)
            result[index++] = new BlockPos(i % 3 - 1, -(i / 9), i / 3 % 3 - 1);
        // The remaining 228 parts form a 5 by 5 ring for the top eight layers, skipping the inner
        // 3 by 3 already covered, then full 5 by 5 layers down to y -11: 8 * 16 + 4 * 25 = 228.
        for (int y = 0; y < 12; y++) for (int z = -2; z <= 2; z++) for (int x = -2; x <= 2; x++)
            if (y < 8 && Math.abs(x) <= 1 && Math.abs(z) <= 1) continue;
            else result[index++] = new BlockPos(x, -y, z);
        return result;
    }

    public static BlockPos offset(int part) { return OFFSETS[part]; }
    public static BlockPos origin(BlockPos part, BlockState state) { return part.subtract(offset(state.getValue(PART))); }
    /**
     * Spans x and z from -2 to +2 and y from -11 to 0 around the root, matching the extent of the
     * offsets.
     */
    public static AABB bounds(BlockPos root) { return new AABB(root.getX() - 2, root.getY() - 11, root.getZ() - 2, root.getX() + 3, root.getY() + 1, root.getZ() + 3); }
    public double modelScale() { return wheatley ? 1.65 : 1.75; }

    public VoxelShape shape(BlockState state, int part) {
        int mode = wheatley ? 1 : 0;
        // toYRot is a multiple of 90, so south gives rotation 0, west 1, north 2 and east 3.
        int rotation = (int) state.getValue(FACING).toYRot() / 90;
        return SHAPES[mode][rotation][part];
    }

    /**
     * The root counts as occupied even if its clipped shape is empty; other parts count only when
     * geometry reaches into their cell.
     */
    public boolean occupies(BlockState state, int part) { return part == ROOT || !shape(state, part).isEmpty(); }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        var level = context.getLevel();
        var pos = context.getClickedPos();
        // Can only hang from the underside of a block with a sturdy bottom face; null cancels the
        // placement.
        if (context.getClickedFace() != Direction.DOWN
                || !level.getBlockState(pos.above()).isFaceSturdy(level, pos.above(), Direction.DOWN)) return null;
        var state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        return level.isOutsideBuildHeight(pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.getBlockState(pos).canBeReplaced(context) ? null : state;
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide() && state.getValue(PART) == ROOT) refreshParts(level, pos, state);
    }

    public void refreshParts(Level level, BlockPos root, BlockState state) {
        for (int part = 0; part < PARTS; part++) {
            if (part == ROOT) continue;
            var position = root.offset(offset(part));
            // Cells in unloaded chunks, outside build height or beyond the world border are
            // skipped, so the structure may be incomplete.
            if (!level.hasChunkAt(position) || level.isOutsideBuildHeight(position) || !level.getWorldBorder().isWithinBounds(position)) continue;
            var old = level.getBlockState(position);
            // Occupied parts are only written into air, never over other blocks, and unneeded
            // cells are cleared only when they hold this block with the same part index, so
            // neighbours are left alone.
            if (occupies(state, part) ? old.isAir() : old.is(this) && old.getValue(PART) == part)
                level.setBlock(position, occupies(state, part) ? state.setValue(PART, part) : Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    @Override protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return shape(state, state.getValue(PART)); }
    @Override public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return getShape(state, level, pos, context); }

    public static void breakByPlayer(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative breaking removes the root without drops, and the root's onRemove then clears
        // the parts.
        if (!level.isClientSide() && player.isCreative()) level.destroyBlock(origin(pos, state), false);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return state.getValue(PART) == ROOT ? new CeilingNpcBlockEntity(pos, state) : null; }

    /**
     * Only the root gets a ticker; unlike AntlineBlock, the client side is not excluded here.
     */
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return state.getValue(PART) == ROOT ? laserTicker(type, ModPortals.CEILING_NPC_ENTITY,
                (tickLevel, pos, tickState, entity) -> CeilingNpcBlockEntity.tick(tickLevel, pos, tickState, (CeilingNpcBlockEntity) entity)) : null;
    }

    @Override public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (state.getBlock() == newState.getBlock()) {
            // Same-block changes are state updates; a root turning into another part loses its
            // block entity.
            if (state.getValue(PART) == ROOT && newState.getValue(PART) != ROOT) level.removeBlockEntity(pos);
            super.onRemove(state, level, pos, newState, moved);
            return;
        }
        var root = origin(pos, state);
        super.onRemove(state, level, pos, newState, moved);
        if (level.isClientSide()) return;
        if (state.getValue(PART) != ROOT) {
            // Breaking an occupied part destroys the root with drops, and the root's own removal
            // clears the rest. When those parts are set to air, the root no longer holds this
            // block, so their removal does not recurse.
            if (occupies(state, state.getValue(PART)) && level.getBlockState(root).is(this)) level.destroyBlock(root, true);
            return;
        }
        for (int part = 0; part < PARTS; part++) {
            var position = root.offset(offset(part));
            var old = level.getBlockState(position);
            if (part != ROOT && old.is(this) && old.getValue(PART) == part) level.setBlock(position, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
