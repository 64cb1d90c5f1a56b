/*
 * The controller cell of a vacuum tube. It has FACING and UP orientation properties and a TubeKind
 * fixed per instance. Its outline and collision come from its block entity's shape map at offset
 * ZERO. The static use method is shared with TubePartBlock, so clicking any cell of the tube
 * reaches the same controller screen. Neighbour changes become powerChanged calls. Replacing the
 * block on the server removes the whole tube through TubeAssembly without a drop flag.
 */
package net.draviria.justifylasers.loader.forge.block;

import net.draviria.justifylasers.loader.forge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.forge.item.VacuumTubeItem;
import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.PortalAuthoringScreenHandler;
import net.draviria.justifylasers.loader.forge.tube.TubeAssembly;
import net.draviria.justifylasers.loader.forge.tube.TubeKind;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The controller cell of a vacuum tube. Its shape comes from its block
 * entity.
 */
public final class VacuumTubeBlock extends LaserBlock {
	public static final DirectionProperty FACING = BlockStateProperties.FACING;
	/**
	 * A second direction property alongside FACING; by default FACING is SOUTH and UP is UP.
	 */
	public static final DirectionProperty UP = DirectionProperty.create("up");

	public final TubeKind kind;

	public VacuumTubeBlock(BlockBehaviour.Properties s, TubeKind kind) {
		// The factory lambda captures kind, so blocks built through the factory keep the same
		// TubeKind.
		super(s, p -> new VacuumTubeBlock(p, kind));
		this.kind = kind;

		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(UP, Direction.UP));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
		b.add(FACING, UP);
	}

	@Override
	public RenderShape getRenderShape(BlockState s) {
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	public VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
		return getCollisionShape(s, w, p, c);
	}

	@Override
	public VoxelShape getCollisionShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
		// BlockPos.ZERO selects the controller's own cell in the entity's shape map. A missing
		// entry or a missing entity gives an empty shape.
		return w.getBlockEntity(p) instanceof VacuumTubeBlockEntity tube
				? tube.shapes().getOrDefault(BlockPos.ZERO, Shapes.empty())
				: Shapes.empty();
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
		return new VacuumTubeBlockEntity(p, s);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level w, BlockState s, BlockEntityType<T> t) {
		return laserTicker(t, ModPortals.VACUUM_TUBE_ENTITY,
				(level, pos, state, entity) -> VacuumTubeBlockEntity.tick(level, pos, state, (VacuumTubeBlockEntity) entity));
	}

	@Override
	protected InteractionResult useLaser(BlockState s, Level w, BlockPos p, Player player, BlockHitResult hit) {
		return use(w, p, player);
	}

	/**
	 * Opens the controller's screen for permitted players. Holding a vacuum
	 * tube item passes, so the held item handles the click.
	 */
	public static InteractionResult use(Level w, BlockPos p, Player player) {
		// This is checked first, so holding a tube item always passes, even on the controller
		// itself.
		if (player.getMainHandItem().getItem() instanceof VacuumTubeItem) {
			return InteractionResult.PASS;
		}

		// p may be a part cell when this is called from TubePartBlock, so the controller is
		// resolved here rather than read from p.
		VacuumTubeBlockEntity tube = TubeAssembly.controller(w, p);
		// With no controller or an unpermitted player, the method passes and the click falls
		// through.
		if (tube == null || !PortalAuthoringScreenHandler.permitted(player)) {
			return InteractionResult.PASS;
		}

		// mayInteract is checked at the clicked position p, which can differ from the controller's
		// position.
		if (!w.isClientSide && w.mayInteract(player, p)) {
			Platform.openScreen(player, tube);
		}

		// SUCCESS is returned on both sides, even when mayInteract fails on the server.
		return InteractionResult.SUCCESS;
	}

	@Override
	public void neighborChanged(BlockState s, Level w, BlockPos p, Block source, BlockPos from, boolean notify) {
		// Unlike TubePartBlock, there is no client-side check here, so powerChanged runs on
		// whichever side has the entity.
		if (w.getBlockEntity(p) instanceof VacuumTubeBlockEntity tube) {
			tube.powerChanged();
		}
	}

	@Override
	public void onRemove(BlockState s, Level w, BlockPos p, BlockState next, boolean moved) {
		if (s.getBlock() != next.getBlock() && !w.isClientSide
				&& w.getBlockEntity(p) instanceof VacuumTubeBlockEntity tube) {
			// The drop flag is false here, whereas removing a part passes its own dropOnBreak
			// value.
			TubeAssembly.remove(tube, false);
		}

		// super runs after the tube entity has been read and the tube removed.
		super.onRemove(s, w, p, next, moved);
	}
}
