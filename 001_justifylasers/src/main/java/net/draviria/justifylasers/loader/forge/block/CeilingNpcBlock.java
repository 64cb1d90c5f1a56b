/*
 * A ceiling-hung multi-block built from 300 cells of this same block, told apart by PART. Part 4
 * sits at offset zero and is the root, and only the root gets a block entity and ticker. Per-cell
 * shapes for both models and all four facings are computed once from CeilingNpcGeometry, and a
 * part occupies its cell only when its shape is non-empty. Placing the root fills occupied cells
 * through refreshParts. Breaking an occupied part destroys the root, and removing the root clears
 * every cell holding its matching part index.
 */
package net.draviria.justifylasers.loader.forge.block;

import net.draviria.justifylasers.loader.forge.block.entity.CeilingNpcBlockEntity;
import net.draviria.justifylasers.loader.forge.npc.CeilingNpcGeometry;
import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** 300-block ceiling NPC occupying fixed horizontal/downward offsets from one root. */
public final class CeilingNpcBlock extends LaserBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final int PARTS = 300;
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, PARTS - 1);
    /**
     * Part 4 resolves to offset (0,0,0), the centre of the top layer of the first 3x3 loop in
     * createOffsets.
     */
    public static final int ROOT = 4;

    public final boolean wheatley;

    /** Part cells relative to the root: a 3x3 column eight deep, then the surrounding 5x5 layers twelve deep. */
    private static final BlockPos[] OFFSETS = createOffsets();

    /** Per model, facing and part: the model boxes clipped to that part's cell, relative to the cell. */
    private static final VoxelShape[][][] SHAPES = new VoxelShape[2][4][PARTS];

    static {
        // Static initializers run in textual order, so OFFSETS is already filled when offset(part)
        // is called here. Moving this block above it would break that.
        for (int flavor = 0; flavor < 2; flavor++) {
            for (int yaw = 0; yaw < 4; yaw++) {
                double[][] source = flavor == 0 ? CeilingNpcGeometry.GLADOS : CeilingNpcGeometry.WHEATLEY_BOSS;
                AABB[] model = new AABB[source.length];
                for (int i = 0; i < source.length; i++) {
                    double[] box = source[i];
                    model[i] = rotate(new AABB(box[0], box[1], box[2], box[3], box[4], box[5]), yaw);
                }
                for (int part = 0; part < PARTS; part++) {
                    BlockPos offset = offset(part);
                    VoxelShape shape = Shapes.empty();
                    AABB cell = new AABB(offset);
                    for (AABB box : model) {
                        // Model boxes are in root-relative coordinates. Each one is clipped to the
                        // unit cube of this part's cell and shifted to cell-local space, and a
                        // cell with no overlap keeps an empty shape.
                        if (!box.intersects(cell)) continue;
                        AABB local = box.intersect(cell).move(-offset.getX(), -offset.getY(), -offset.getZ());
                        shape = Shapes.or(shape, Shapes.create(local));
                    }
                    SHAPES[flavor][yaw][part] = shape.optimize();
                }
            }
        }
    }

    private static AABB rotate(AABB box, int quarterTurns) {
        // Builds the rotated box as the bounding box of its four horizontal corners; Y is left
        // unchanged.
        AABB result = null;
        for (double x : new double[]{box.minX, box.maxX})
            for (double z : new double[]{box.minZ, box.maxZ}) {
                double dx = x - .5, dz = z - .5;
                // One quarter turn maps (dx,dz) to (-dz,dx) around the block centre. For example,
                // corner (1,0) becomes (0.5,-0.5), then (0.5,0.5), which is (1,1).
                for (int i = 0; i < quarterTurns; i++) { double old = dx; dx = -dz; dz = old; }
                AABB corner = new AABB(dx + .5, box.minY, dz + .5, dx + .5, box.maxY, dz + .5);
                result = result == null ? corner : result.minmax(corner);
            }
        return result;
    }

    public CeilingNpcBlock(BlockBehaviour.Properties settings, boolean wheatley) {
        // The factory handed to LaserBlock builds instances with the same wheatley flag.
        super(settings.dynamicShape(), props -> new CeilingNpcBlock(props, wheatley));
        this.wheatley = wheatley;
        // The default is the root, so getStateForPlacement yields a root state.
        registerDefaultState(getStateDefinition().any().setValue(PART, ROOT).setValue(FACING, Direction.SOUTH));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    private static BlockPos[] createOffsets() {
        BlockPos[] result = new BlockPos[PARTS];
        int index = 0;
        // Uses -i/9 truncation, so i 0..8 gives y 0, and 9..17 gives y -1, down to -7. For
        // example, i=4 gives x 0, y 0, z 0, the root.
        for (int i = 0; i < 3 * 3 * 8; i++) result[index++] = new BlockPos(i % 3 - 1, -i / 9, i / 3 % 3 - 1);
        // Adds the 5x5 layers from y 0 to -11, skipping the centre 3x3 already filled for the top
        // eight layers. That gives 72 + 228 = 300 parts.
        for (int y = 0; y < 12; y++)
            for (int z = -2; z <= 2; z++)
                for (int x = -2; x <= 2; x++)
                    if (y < 8 && Math.abs(x) <= 1 && Math.abs(z) <= 1) continue;
                    else result[index++] = new BlockPos(x, -y, z);
        return result;
    }

    /** Offset of a part's cell from the root. */
    public static BlockPos offset(int part) { return OFFSETS[part]; }

    /** Resolves the root from any part. */
    public static BlockPos origin(BlockPos pos, BlockState state) { return pos.subtract(offset(state.getValue(PART))); }

    public static AABB bounds(BlockPos root) {
        // Covers x and z -2..+2 and y -11..0 with exclusive maxima. For example, root (0,64,0)
        // gives (-2,53,-2) to (3,65,3).
        return new AABB(root.getX() - 2, root.getY() - 11, root.getZ() - 2,
                root.getX() + 3, root.getY() + 1, root.getZ() + 3);
    }

    public double modelScale() { return wheatley ? 1.65 : 1.75; }

    /** Cached shape of one part for the state's facing and this block's model. */
    public VoxelShape shape(BlockState state, int part) {
        // toYRot gives SOUTH 0, WEST 90, NORTH 180, EAST 270, so the index matches the
        // quarterTurns used when SHAPES was built.
        return SHAPES[wheatley ? 1 : 0][(int) state.getValue(FACING).toYRot() / 90][part];
    }

    /** The root and every part with a non-empty shape occupy a block; empty cells do not. */
    public boolean occupies(BlockState state, int part) { return part == ROOT || !shape(state, part).isEmpty(); }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos root = context.getClickedPos();
        // The player must click the underside of a block whose bottom face is sturdy, because the
        // model hangs below it.
        if (context.getClickedFace() != Direction.DOWN || !level.getBlockState(root.above()).isFaceSturdy(level, root.above(), Direction.DOWN))
            return null;
        // Opposite of the player's horizontal direction, so the model faces the player.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        // Only the root cell is checked here; other cells are filled later, and only where they
        // are air.
        if (level.isOutsideBuildHeight(root) || !level.getWorldBorder().isWithinBounds(root)
                || !level.getBlockState(root).canBeReplaced(context)) return null;
        return state;
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // setBlock in refreshParts does not call setPlacedBy, so part states never start another
        // refresh.
        if (!level.isClientSide && state.getValue(PART) == ROOT) refreshParts(level, pos, state);
    }

    /** Places missing parts into air and clears stale ones; unloaded or out-of-world positions are skipped. */
    public void refreshParts(Level level, BlockPos root, BlockState rootState) {
        for (int part = 0; part < PARTS; part++) {
            if (part == ROOT) continue;
            BlockPos pos = root.offset(offset(part));
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos)) continue;
            BlockState existing = level.getBlockState(pos);
            if (occupies(rootState, part)) {
                // A non-air block in an occupied cell is left in place, and that part stays
                // missing.
                if (existing.isAir()) level.setBlock(pos, rootState.setValue(PART, part), Block.UPDATE_ALL);
            } else if (existing.is(this) && existing.getValue(PART) == part) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }
    @Override protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player,
                                                   BlockHitResult hit) { return InteractionResult.PASS; }

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, state.getValue(PART));
    }

    /**
     * Collision uses the same clipped model shape as the outline.
     */
    @Override public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                                  CollisionContext context) { return getShape(state, level, pos, context); }

    /** In creative, breaking any part destroys the root without drops. */
    public static void breakByPlayer(Level level, BlockPos pos, BlockState state, Player player) {
        // The root's removal then clears the remaining parts through onRemove.
        if (!level.isClientSide && player.isCreative()) level.destroyBlock(origin(pos, state), false);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the root has a block entity; other parts return null.
        return state.getValue(PART) == ROOT ? new CeilingNpcBlockEntity(pos, state) : null;
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        return state.getValue(PART) == ROOT ? laserTicker(type, ModPortals.CEILING_NPC_ENTITY,
                (tickLevel, pos, tickState, npc) -> CeilingNpcBlockEntity.tick(tickLevel, pos, tickState,
                        (CeilingNpcBlockEntity) npc)) : null;
    }

    @Override public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        if (state.getBlock() != next.getBlock()) {
            // The root is resolved before super runs, while state still carries this part's index.
            BlockPos root = origin(pos, state);
            super.onRemove(state, level, pos, next, moved);
            if (!level.isClientSide) {
                if (state.getValue(PART) != ROOT) {
                    // Breaking an occupied part destroys the root with drops, and the root's
                    // removal then clears every part. An unoccupied part needs nothing more.
                    if (occupies(state, state.getValue(PART)) && level.getBlockState(root).is(this))
                        level.destroyBlock(root, true);
                    return;
                }
                for (int part = 0; part < PARTS; part++) {
                    BlockPos other = root.offset(offset(part));
                    BlockState existing = level.getBlockState(other);
                    // Cells holding another block, or this block with a different part index, are
                    // skipped. Each cleared part's own onRemove finds the root already gone, so
                    // removal does not recurse.
                    if (part == ROOT || !existing.is(this) || existing.getValue(PART) != part) continue;
                    level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            return;
        }
        // On a same-block state change from root to a non-root part, the block entity is removed,
        // because newBlockEntity gives none for non-root parts.
        if (state.getValue(PART) == ROOT && next.getValue(PART) != ROOT) level.removeBlockEntity(pos);
        super.onRemove(state, level, pos, next, moved);
    }
}
