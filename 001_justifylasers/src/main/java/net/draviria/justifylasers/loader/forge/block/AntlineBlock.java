/*
 * Antline block mounted flat against a sturdy face, with its FACING taken from the clicked face.
 * Placing it or using it on the server hands its block entity to AntlineNetwork. Placement always
 * passes false for the sneak flag; use passes whether the player is sneaking. Its ticker exists
 * only on the server. It emits full redstone power while the block entity reports output, and
 * removing it on the server removes its position from the network.
 */
package net.draviria.justifylasers.loader.forge.block;

import net.draviria.justifylasers.loader.forge.antline.AntlineNetwork;
import net.draviria.justifylasers.loader.forge.block.entity.AntlineBlockEntity;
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
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Surface-mounted antline; using it hands it to the antline network, passing whether the player sneaks. */
public final class AntlineBlock extends LaserBlock {
    /**
     * Points away from the supporting block, so UP means the antline lies on the floor and its
     * support is below.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public AntlineBlock(BlockBehaviour.Properties settings) {
        super(settings, AntlineBlock::new);
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.UP));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top of a block gives UP, so the antline lies on that block; clicking its
        // east side gives EAST.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // The support is the neighbour opposite FACING, and its face pointing back at the antline
        // must be sturdy. For example, with FACING=EAST the block one step west must have a sturdy
        // east face.
        return level.getBlockState(pos.relative(facing.getOpposite())).isFaceSturdy(
                level, pos.relative(facing.getOpposite()), facing);
    }

    /**
     * No baked block model is drawn; the block entity renderer draws it.
     */
    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A one-pixel plate inset one pixel from each edge, lying against the support. For
        // example, EAST spans x 0..1, next to the support block on the west.
        return switch (state.getValue(FACING)) {
            case UP -> Block.box(1, 0, 1, 15, 1, 15);
            case DOWN -> Block.box(1, 15, 1, 15, 16, 15);
            case EAST -> Block.box(0, 1, 1, 1, 15, 15);
            case WEST -> Block.box(15, 1, 1, 16, 15, 15);
            case SOUTH -> Block.box(1, 1, 0, 15, 15, 1);
            case NORTH -> Block.box(1, 1, 15, 15, 15, 16);
        };
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new AntlineBlockEntity(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // The client gets no ticker, so AntlineBlockEntity.tick runs only on the server.
        return level.isClientSide ? null : laserTicker(type, ModPortals.ANTLINE_ENTITY,
                (tickLevel, pos, tickState, antline) -> AntlineBlockEntity.tick(tickLevel, pos, tickState,
                        (AntlineBlockEntity) antline));
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placer triggers the network, and the sneak flag is always false here;
        // other placers skip it.
        if (!level.isClientSide && placer instanceof Player player && level.getBlockEntity(pos) instanceof AntlineBlockEntity antline)
            AntlineNetwork.use(antline, player, false);
    }

    @Override protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player,
                                                   BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AntlineBlockEntity antline)
            AntlineNetwork.use(antline, player, player.isShiftKeyDown());
        // SUCCESS is returned on both sides, even when no antline block entity is found.
        return InteractionResult.SUCCESS;
    }

    @Override public boolean isSignalSource(BlockState state) { return true; }

    @Override public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Full strength 15 in every direction while output() is true, otherwise 0.
        return level.getBlockEntity(pos) instanceof AntlineBlockEntity antline && antline.output() ? 15 : 0;
    }

    @Override public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The strong signal equals the weak one, so neighbouring solid blocks are powered too.
        return getSignal(state, level, pos, direction);
    }

    @Override public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Only a change to a different block counts as removal; a FACING-only state change keeps
        // the network entry.
        if (state.getBlock() != next.getBlock() && !level.isClientSide) AntlineNetwork.remove(level, pos);
        super.onRemove(state, level, pos, next, moved);
    }
}
