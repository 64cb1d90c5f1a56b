/*
 * A 3x3 emitter with depth 3, so it has 27 cells numbered by PART 0 to 26. Only the PART 0 root
 * holds the block entity and the ticker. Placement faces toward the player horizontally instead of
 * using the clicked face, but otherwise checks each cell like SquareEmitterBlock. Clicking any
 * cell maps back to the root through origin and opens its screen.
 */
package net.draviria.justifylasers.loader.forge.block;

import net.draviria.justifylasers.loader.forge.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class TurretFactoryBlock extends SquareEmitterBlock {
	public TurretFactoryBlock(BlockBehaviour.Properties settings) {
		// Size 3 and depth 3 give 3 * 3 * 3 = 27 parts, which fills the PART range 0..26 exactly.
		super(settings, TurretFactoryBlock::new, 3, 3);

		// Only the default facing changes to SOUTH; the default PART stays 0.
		registerDefaultState(defaultBlockState().setValue(FACING, Direction.SOUTH));
	}

	/** Faces horizontally toward the placing player. */
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext c) {
		// Opposite of the look direction: a player looking north gives SOUTH. The depth slabs,
		// which step along the facing, then extend from the clicked cell back toward the player.
		Direction face = c.getHorizontalDirection().getOpposite();
		Level world = c.getLevel();

		// If any of the 27 cells fails a check, the method returns null and the placement is
		// cancelled.
		for (int part = 0; part < parts(); part++) {
			BlockPos cell = part(c.getClickedPos(), face, part);
			if (world.isOutsideBuildHeight(cell) || !world.getWorldBorder().isWithinBounds(cell)
					|| !world.hasChunkAt(cell) || !world.getBlockState(cell).canBeReplaced(c)
					|| (c.getPlayer() != null && !world.mayInteract(c.getPlayer(), cell))) {
				return null;
			}

			// Each cell is tested with its own PART, because getShape picks the slab from PART /
			// 9.
			BlockState state = defaultBlockState().setValue(FACING, face).setValue(PART, part);
			if (!world.isUnobstructed(state, cell, CollisionContext.empty())) {
				return null;
			}
		}

		// The root state is PART 0, so the inherited setPlacedBy fills in parts 1 to 26.
		return defaultBlockState().setValue(FACING, face);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
		// Non-root cells get no entity, which is why the interaction code looks up the root.
		return s.getValue(PART) == 0 ? new TurretFactoryBlockEntity(p, s) : null;
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level w, BlockState s, BlockEntityType<T> type) {
		if (s.getValue(PART) != 0) {
			return null;
		}

		return laserTicker(type, ModPortals.TURRET_FACTORY_ENTITY,
				(level, pos, state, entity) -> TurretFactoryBlockEntity.tick(level, pos, state, (TurretFactoryBlockEntity) entity));
	}

	@Override
	protected InteractionResult useLaser(BlockState s, Level w, BlockPos p, Player player, BlockHitResult hit) {
		// Any cell resolves to its root through origin. If no factory entity is there, the click
		// passes.
		if (!(w.getBlockEntity(origin(p, s)) instanceof TurretFactoryBlockEntity be)) {
			return InteractionResult.PASS;
		}

		// The screen opens only on the server, and only for a permitted player who may interact at
		// the root.
		if (!w.isClientSide && PortalAuthoringScreenHandler.permitted(player) && w.mayInteract(player, be.getBlockPos())) {
			Platform.openScreen(player, be);
		}

		// SUCCESS is also returned on the client and when the permission checks fail, so the click
		// is consumed either way.
		return InteractionResult.SUCCESS;
	}
}
