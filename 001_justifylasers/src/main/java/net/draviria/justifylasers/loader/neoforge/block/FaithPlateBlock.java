/*
 * Runs a two-cell plate: a base cell holding the block entity and a head cell one step along
 * forward(), where forward() combines FACING with the mount face via DeviceMount. Placement checks
 * the head cell, and setPlacedBy on the base creates the head. Clicks from either cell resolve to
 * the base through origin(). Removing either cell clears a matching partner.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import net.draviria.justifylasers.loader.neoforge.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A two-cell plate. Its configuration screen opens only for creative players who may build.
 */
public final class FaithPlateBlock extends LaserBlock {
    /**
     * Only horizontal. The actual forward direction also depends on the mount.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** False on the base cell, true on the head cell one step forward. */
    public static final BooleanProperty HEAD = BooleanProperty.create("head");

    public FaithPlateBlock(BlockBehaviour.Properties s) {
        super(s, FaithPlateBlock::new);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(HEAD, false).setValue(DeviceMount.MOUNT, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, HEAD, DeviceMount.MOUNT);
    }

    /** Direction from the base cell to the head cell, given facing and mount. */
    public static Direction forward(BlockState s) {
        return DeviceMount.direction(s.getValue(FACING), DeviceMount.of(s));
    }

    /** The base cell of the footprint. */
    public static BlockPos origin(BlockPos p, BlockState s) {
        // The head steps back against forward() to find the base.
        return s.getValue(HEAD) ? p.relative(forward(s).getOpposite()) : p;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // The mount is the surface clicked. FACING is derived from it and the player's horizontal
        // direction.
        Direction mount = c.getClickedFace();
        Direction f = DeviceMount.facing(mount, c.getHorizontalDirection());
        BlockState placed = defaultBlockState().setValue(FACING, f).setValue(DeviceMount.MOUNT, mount);
        // Only the head cell is checked here, using the head state for the entity test. Returning
        // null cancels placement.
        BlockPos p = c.getClickedPos().relative(forward(placed));
        Level w = c.getLevel();
        if (w.isOutsideBuildHeight(p) || !w.hasChunkAt(p)
                || !w.getWorldBorder().isWithinBounds(p)
                || !w.getBlockState(p).canBeReplaced(c)
                || (c.getPlayer() != null && !w.mayInteract(c.getPlayer(), p))
                || !w.isUnobstructed(placed.setValue(HEAD, true), p,
                net.minecraft.world.phys.shapes.CollisionContext.empty()))
            return null;
        return placed;
    }

    @Override
    public void setPlacedBy(Level w, BlockPos p, BlockState s, LivingEntity player, ItemStack stack) {
        super.setPlacedBy(w, p, s, player, stack);
        // Only the base, on the server, creates the head cell.
        if (w.isClientSide() || s.getValue(HEAD)) return;
        w.setBlock(p.relative(forward(s)), s.setValue(HEAD, true), Block.UPDATE_ALL);
    }

    @Override
    public RenderShape getRenderShape(BlockState s) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        // Both cells give a full-cube outline whatever the state.
        return Shapes.block();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
        // Only the base cell keeps state.
        return s.getValue(HEAD) ? null : new FaithPlateBlockEntity(p, s);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level w, BlockState s, BlockEntityType<T> t) {
        // Returns null on the client, so the plate ticks only on the server.
        return w.isClientSide() ? null
                : laserTicker(t, ModPortals.FAITH_PLATE_ENTITY,
                        (level, pos, state, blockEntity) -> FaithPlateBlockEntity.tick(level, pos, state,
                                (FaithPlateBlockEntity) blockEntity));
    }

    @Override
    protected InteractionResult useLaser(BlockState s, Level w, BlockPos p, Player player, BlockHitResult hit) {
        BlockPos root = origin(p, s);
        // The screen needs creative instant-build, build permission and interaction rights at the
        // base. Clicks that fail these still return SUCCESS.
        if (!w.isClientSide() && player.getAbilities().instabuild && player.mayBuild()
                && w.mayInteract(player, root)
                && w.getBlockEntity(root) instanceof FaithPlateBlockEntity be)
            Platform.openScreen(player, be);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState s, Level w, BlockPos p, BlockState next, boolean moved) {
        super.onRemove(s, w, p, next, moved);
        // Nothing to clear on the client or when the cell stays the same block.
        if (w.isClientSide() || s.getBlock() == next.getBlock()) return;
        // The head looks back and the base looks forward to find the partner. Matching FACING,
        // mount and the opposite HEAD value keeps a neighbouring plate from being cleared. The
        // partner's own onRemove then finds this cell no longer a matching plate, so removal stops
        // there.
        BlockPos other = p.relative(s.getValue(HEAD) ? forward(s).getOpposite() : forward(s));
        BlockState q = w.getBlockState(other);
        if (q.is(this) && q.getValue(FACING) == s.getValue(FACING)
                && DeviceMount.of(q) == DeviceMount.of(s)
                && q.getValue(HEAD) != s.getValue(HEAD))
            w.setBlock(other, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
