/*
 * Item dropper built on SquareEmitterBlock, with a default diameter of 2, whose single block
 * entity lives on part 0. Placing the origin notifies the entity through placed(), and the server
 * ticks it through ItemDropperBlockEntity.tick. When the origin is replaced by another block, the
 * item held in slot 0 is dropped and the entity forgets its deliveries before the usual removal
 * runs.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.ItemDropperBlockEntity;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class ItemDropperBlock extends SquareEmitterBlock {
	public ItemDropperBlock(BlockBehaviour.Properties settings) {
		this(settings, 2);
	}

	public ItemDropperBlock(BlockBehaviour.Properties settings, int diameter) {
		super(settings, s -> new ItemDropperBlock(s, diameter), diameter, 0.89 * diameter);
	}

	/** Parts step along {@code across}, then {@code up}, then out along {@code facing} every four parts. */
	public static BlockPos cell(BlockPos ground, Direction facing, int part) {
		// For example, part 5 gives 5 % 2 = 1 step across, 5 / 2 % 2 = 0 steps up and 5 / 4 = 1
		// step out, so parts 0 to 3 form a 2-by-2 layer and parts 4 to 7 form the next layer out.
		return ground.relative(across(facing), part % 2).relative(up(facing), part / 2 % 2).relative(facing, part / 4);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
		// The client gets no ticker; on the server, laserTicker receives the entity type
		// registered in ModPortals together with the tick callback.
		return world.isClientSide() ? null : laserTicker(type, ModPortals.ITEM_DROPPER_ENTITY, (lvl, p, s, be) -> ItemDropperBlockEntity.tick(lvl, p, s, be));
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return state.getValue(PART) == 0 ? new ItemDropperBlockEntity(pos, state) : null;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		if (!level.isClientSide() && state.getValue(PART) == 0 && level.getBlockEntity(pos) instanceof ItemDropperBlockEntity be)
			be.placed();
	}

	@Override
	public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
		// This runs before super.onRemove, while the origin's entity can still be read here. Slot
		// 0 is emptied without updates, and its stack, if there is one, is dropped at the block
		// centre.
		if (!world.isClientSide() && state.getBlock() != newState.getBlock() && state.getValue(PART) == 0 && world.getBlockEntity(pos) instanceof ItemDropperBlockEntity be) {
			ItemStack template = be.removeItemNoUpdate(0);
			be.forgetDeliveries();
			if (!template.isEmpty())
				Containers.dropItemStack(world, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, template);
		}

		super.onRemove(state, world, pos, newState, moved);
	}

	@Override
	protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Works like the funnel: any part resolves to the origin's entity, and PASS is returned
		// only when no dropper entity is there.
		if (level.getBlockEntity(origin(pos, state)) instanceof ItemDropperBlockEntity be) {
			if (!level.isClientSide() && player.getAbilities().instabuild && player.mayBuild() && level.mayInteract(player, be.getBlockPos()))
				Platform.openScreen(player, be);
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}
}
