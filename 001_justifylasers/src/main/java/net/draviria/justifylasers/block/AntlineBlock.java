/*
 * Defines a thin, invisible panel that sticks to a sturdy face and keeps its network state in a
 * block entity. The clicked face becomes FACING, and survival and outline shape follow from it,
 * while the redstone signal follows the entity's output flag. On the server, placement by a player
 * and clicks pass the entity and player to AntlineNetwork. Removing the block tells AntlineNetwork
 * to drop the position. Ticking is set up only on the server.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.antline.AntlineNetwork;
import net.draviria.justifylasers.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.registry.ModPortals;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AntlineBlock extends LaserBlock {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

	public AntlineBlock(BlockBehaviour.Properties settings) {
		super(settings, AntlineBlock::new);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Facing is the face that was clicked, so the panel points away from its support. Clicking
		// the top of a block gives UP.
		return defaultBlockState().setValue(FACING, context.getClickedFace());
	}

	@Override
	public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		Direction facing = state.getValue(FACING);
		// Checks the neighbour behind the panel for a sturdy face pointing at it. With UP, this is
		// the top face of the block below.
		return level.getBlockState(pos.relative(facing.getOpposite())).isFaceSturdy(level, pos.relative(facing.getOpposite()), facing);
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// A 14x14 plate, one sixteenth thick, lies flat against the supporting side. For example,
		// UP spans y 0 to 1 and DOWN spans y 15 to 16.
		return switch (state.getValue(FACING)) {
			case UP -> Block.box(1, 0, 1, 15, 1, 15);
			case DOWN -> Block.box(1, 15, 1, 15, 16, 15);
			case EAST -> Block.box(0, 1, 1, 1, 15, 15);
			case WEST -> Block.box(15, 1, 1, 16, 15, 15);
			case SOUTH -> Block.box(1, 1, 0, 15, 15, 1);
			case NORTH -> Block.box(1, 1, 15, 15, 15, 16);
		};
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new AntlineBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Returning null on the client means AntlineBlockEntity.tick only runs on the server.
		return level.isClientSide() ? null : laserTicker(type, ModPortals.ANTLINE_ENTITY, (tickLevel, tickPos, tickState, entity) -> AntlineBlockEntity.tick(tickLevel, tickPos, tickState, entity));
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Only a player placer triggers network use, and always with false in the sneak slot.
		// Other placers leave the entity unlinked here.
		if (!level.isClientSide() && placer instanceof Player player && level.getBlockEntity(pos) instanceof AntlineBlockEntity entity) {
			AntlineNetwork.use(entity, player, false);
		}
	}

	@Override
	protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AntlineBlockEntity entity) {
			// The sneak state is passed as the third argument. SUCCESS is returned on both sides
			// even though only the server acts.
			AntlineNetwork.use(entity, player, player.isShiftKeyDown());
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public boolean isSignalSource(BlockState state) {
		return true;
	}

	@Override
	public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
		// Full strength 15 when the entity reports output, otherwise 0. A missing or different
		// block entity also gives 0.
		return level.getBlockEntity(pos) instanceof AntlineBlockEntity entity && entity.output() ? 15 : 0;
	}

	@Override
	public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
		// The strong signal equals the weak one, so a powered panel also strongly powers through
		// the block it is attached to.
		return getSignal(state, level, pos, direction);
	}

	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
		// State-only changes of this same block are skipped, so a FACING update does not remove
		// the position from the network.
		if (state.getBlock() != newState.getBlock() && !level.isClientSide()) {
			AntlineNetwork.remove(level, pos);
		}
		super.onRemove(state, level, pos, newState, moved);
	}
}
