/*
 * Places, removes and opens a two-cell Faith Plate. The base holds the block entity, which ticks
 * only on the server, and the head sits one step along forward(state), which DeviceMount derives
 * from FACING and the mounted face. Placement checks the head's cell, then setPlacedBy adds the
 * head from the base, and origin lets either cell find the base. Removing either cell removes its
 * partner if that partner still has the same orientation and the other HEAD value.
 */
package net.draviria.justifylasers.loader.forge.block;

import net.draviria.justifylasers.loader.forge.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.loader.forge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.platform.Platform;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Faith Plate: a two-block device whose head lies one step {@link #forward} of the base. */
public final class FaithPlateBlock extends LaserBlock {
    /**
     * Horizontal facing; combined with the MOUNT value it yields the actual forward direction.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * True only for the head cell, which carries no block entity.
     */
    public static final BooleanProperty HEAD = BooleanProperty.create("head");

    public FaithPlateBlock(final BlockBehaviour.Properties settings) {
        super(settings, FaithPlateBlock::new);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(HEAD, false).setValue(DeviceMount.MOUNT, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HEAD, DeviceMount.MOUNT);
    }

    public static Direction forward(final BlockState state) {
        return DeviceMount.direction(state.getValue(FACING), DeviceMount.of(state));
    }
    /**
     * A head steps back once against forward to reach the base; a base is already the origin.
     */
    public static BlockPos origin(final BlockPos pos, final BlockState state) {
        return state.getValue(HEAD) ? pos.relative(forward(state).getOpposite()) : pos;
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The clicked face becomes the mount, and DeviceMount turns the placer's horizontal
        // direction into a facing for it.
        final Direction mount = context.getClickedFace();
        final Direction facing = DeviceMount.facing(mount, context.getHorizontalDirection());
        final BlockState placed = defaultBlockState().setValue(FACING, facing)
                .setValue(DeviceMount.MOUNT, mount);
        // The head's cell must be inside build height, loaded, within the world border,
        // replaceable, editable by the placer when there is one, and free of entities for the head
        // state. Any failure returns null and cancels placement.
        final BlockPos pos = context.getClickedPos().relative(forward(placed));
        Level level = context.getLevel();
        return level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.getBlockState(pos).canBeReplaced(context)
                || (context.getPlayer() != null && !level.mayInteract(context.getPlayer(), pos))
                || !level.isUnobstructed(placed.setValue(HEAD, true), pos, CollisionContext.empty())
                ? null : placed;
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
                             final LivingEntity player, final ItemStack itemStack) {
        super.setPlacedBy(level, pos, state, player, itemStack);
        // Only the server, and only for a placed base, adds the head.
        if (!level.isClientSide && !state.getValue(HEAD)) {
            level.setBlock(pos.relative(forward(state)), state.setValue(HEAD, true), Block.UPDATE_ALL);
        }
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                final CollisionContext context) {
        return Shapes.block();
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // The block entity lives on the base only.
        return state.getValue(HEAD) ? null : new FaithPlateBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
                                                                    final BlockState state, final BlockEntityType<T> type) {
        // Clients get no ticker, so ticking happens only on the server.
        return level.isClientSide ? null : laserTicker(type,
                ModPortals.FAITH_PLATE_ENTITY, FaithPlateBlockEntity::tick);
    }
    @Override
    protected InteractionResult useLaser(final BlockState state, final Level level,
            final BlockPos pos, final Player player, final BlockHitResult hit) {
        final BlockPos root = origin(pos, state);
        // The screen opens only for players in instant-build mode who may build and may edit the
        // base position; everyone else gets SUCCESS with no effect.
        if (!level.isClientSide && player.getAbilities().instabuild && player.mayBuild()
                && level.mayInteract(player, root)
                && level.getBlockEntity(root) instanceof FaithPlateBlockEntity be) {
            Platform.openScreen(player, be);
        }
        return InteractionResult.SUCCESS;
    }
    @Override
    public void onRemove(final BlockState oldState, final Level level, final BlockPos pos,
                          final BlockState newState, final boolean moved) {
        // Base removal runs first; the partner cleanup below is skipped on the client and when
        // only the state changed.
        super.onRemove(oldState, level, pos, newState, moved);
        if (level.isClientSide || oldState.getBlock() == newState.getBlock()) {
            return;
        }
        // The partner lies forward of a base or behind a head.
        final BlockPos other = pos.relative(oldState.getValue(HEAD)
                ? forward(oldState).getOpposite() : forward(oldState));
        final BlockState otherState = level.getBlockState(other);
        // The partner is cleared only if it is this block with the same facing and mount and the
        // opposite HEAD value, so an adjacent, unrelated plate survives. Clearing it runs this
        // method again, but the first cell no longer passes is(this), so the removal stops there.
        if (otherState.is(this) && otherState.getValue(FACING) == oldState.getValue(FACING)
                && DeviceMount.of(otherState) == DeviceMount.of(oldState)
                && otherState.getValue(HEAD) != oldState.getValue(HEAD)) {
            level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
