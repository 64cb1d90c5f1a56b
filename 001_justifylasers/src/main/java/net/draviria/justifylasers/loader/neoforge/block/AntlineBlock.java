/*
 * Defines a thin, invisible antline plate that attaches to any face of a sturdy block and acts as
 * a redstone source. Placement and use hand the block entity to AntlineNetwork, and the server
 * ticks it. Its output flag decides whether it emits full power, and removing the block tells the
 * network to drop that position.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import net.draviria.justifylasers.loader.neoforge.antline.AntlineNetwork;
import net.draviria.justifylasers.loader.neoforge.block.entity.AntlineBlockEntity;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AntlineBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public AntlineBlock(BlockBehaviour.Properties settings) {
        super(settings, AntlineBlock::new);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    /**
     * The clicked face becomes FACING, so clicking the top of a block gives UP and the plate lies
     * on that block.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState().setValue(FACING, context.getClickedFace()); }
    /**
     * Survives only while the neighbour behind the plate has a sturdy face toward it; for UP that
     * is the block below, checked on its top face.
     */
    @Override public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        var direction = state.getValue(FACING); return level.getBlockState(pos.relative(direction.getOpposite())).isFaceSturdy(level, pos.relative(direction.getOpposite()), direction);
    }
    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    /**
     * Each case is a one-pixel slab pressed against the support and inset one pixel on its other
     * edges; UP, for example, spans x and z 1 to 15 and y 0 to 1.
     */
    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case UP -> Block.box(1, 0, 1, 15, 1, 15);
            case DOWN -> Block.box(1, 15, 1, 15, 16, 15);
            case NORTH -> Block.box(1, 1, 15, 15, 15, 16);
            case SOUTH -> Block.box(1, 1, 0, 15, 15, 1);
            case WEST -> Block.box(15, 1, 1, 16, 15, 15);
            case EAST -> Block.box(0, 1, 1, 1, 15, 15);
        };
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new AntlineBlockEntity(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker on the client, so the block entity logic runs on the server only.
        return level.isClientSide() ? null : laserTicker(type, ModPortals.ANTLINE_ENTITY, (tickLevel, pos, tickedState, block) -> AntlineBlockEntity.tick(tickLevel, pos, tickedState, (AntlineBlockEntity) block));
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // A player placing the block is passed to the network with the flag false, where useLaser
        // passes the sneak state instead.
        if (!level.isClientSide() && placer instanceof Player player && level.getBlockEntity(pos) instanceof AntlineBlockEntity block) AntlineNetwork.use(block, player, false);
    }

    @Override protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server changes the network, passing whether the player is sneaking; both sides
        // still report SUCCESS.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AntlineBlockEntity block) AntlineNetwork.use(block, player, player.isShiftKeyDown());
        return InteractionResult.SUCCESS;
    }

    @Override public boolean isSignalSource(BlockState state) { return true; }
    /**
     * Emits 15 in every direction while the block entity reports output, and 0 otherwise,
     * including when no AntlineBlockEntity is present.
     */
    @Override public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return level.getBlockEntity(pos) instanceof AntlineBlockEntity block && block.output() ? 15 : 0; }
    /**
     * Strong power equals the weak signal, so an active plate strongly powers its neighbours at
     * 15.
     */
    @Override public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return getSignal(state, level, pos, direction); }
    @Override public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Skips state-only changes of the same block, so only a real removal detaches the position
        // from the network.
        if (state.getBlock() != newState.getBlock() && !level.isClientSide()) AntlineNetwork.remove(level, pos);
        super.onRemove(state, level, pos, newState, moved);
    }
}
