/*
 * Draws nothing itself and takes its outline and collision from its TubePartBlockEntity. Clicks go
 * through the static VacuumTubeBlock.use. Neighbour changes are passed on as power changes to
 * every loaded controller that owns the cell. Removing the block on the server tears down the
 * part's controller tube through TubeAssembly, then asks the other loaded owners to repair the
 * cell if it became air.
 */
package net.draviria.justifylasers.loader.forge.block;

import java.util.List;

import net.draviria.justifylasers.loader.forge.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.tube.TubeAssembly;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A non-controller cell of a vacuum tube. It carries no logic of its own and
 * forwards interaction and redstone changes to the controllers that own it.
 */
public final class TubePartBlock extends LaserBlock {
	public TubePartBlock(BlockBehaviour.Properties s) {
		super(s, TubePartBlock::new);
	}

	@Override
	public RenderShape getRenderShape(BlockState s) {
		return RenderShape.INVISIBLE;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
		return new TubePartBlockEntity(p, s);
	}

	@Override
	public VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
		return getCollisionShape(s, w, p, c);
	}

	@Override
	public VoxelShape getCollisionShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
		// The shape is stored on the block entity, so a cell without a TubePartBlockEntity has an
		// empty outline and collision.
		return w.getBlockEntity(p) instanceof TubePartBlockEntity part ? part.shape() : Shapes.empty();
	}

	/** Interacting with a part opens its controller. */
	@Override
	protected InteractionResult useLaser(BlockState s, Level w, BlockPos p, Player player, BlockHitResult hit) {
		// VacuumTubeBlock.use resolves the controller from this part's position through
		// TubeAssembly.controller.
		return VacuumTubeBlock.use(w, p, player);
	}

	@Override
	public void neighborChanged(BlockState s, Level w, BlockPos p, Block source, BlockPos from, boolean notify) {
		if (w.isClientSide || !(w.getBlockEntity(p) instanceof TubePartBlockEntity part)) {
			return;
		}

		// A cell can have several owners. Each one in a loaded chunk that still holds a
		// VacuumTubeBlockEntity gets powerChanged, and owners in unloaded chunks are skipped.
		for (BlockPos root : part.owners()) {
			if (w.hasChunkAt(root) && w.getBlockEntity(root) instanceof VacuumTubeBlockEntity tube) {
				tube.powerChanged();
			}
		}
	}

	/**
	 * Removing a part removes its controller's tube. If the cell became air,
	 * the other loaded controllers that owned it are asked to repair it.
	 */
	@Override
	public void onRemove(BlockState s, Level w, BlockPos p, BlockState next, boolean moved) {
		// Changes that keep the same block are ignored. Only a real replacement on the server,
		// with the part's entity still readable, starts the teardown.
		if (s.getBlock() != next.getBlock() && !w.isClientSide
				&& w.getBlockEntity(p) instanceof TubePartBlockEntity part) {
			// The owners and the controller are captured up front, before TubeAssembly.remove
			// runs.
			List<BlockPos> owners = part.owners();
			VacuumTubeBlockEntity tube = part.controller();
			// The removing check skips the teardown while this controller's position is already
			// being removed, so that removal does not restart itself from its own parts.
			if (tube != null && !TubeAssembly.removing(tube.getBlockPos())) {
				TubeAssembly.remove(tube, part.dropOnBreak());

				// The remaining owners exclude the controller just removed and any position that
				// is unloaded or no longer holds a tube entity.
				List<BlockPos> remaining = owners.stream()
					.filter(v -> !v.equals(tube.getBlockPos()) && w.hasChunkAt(v)
						&& w.getBlockEntity(v) instanceof VacuumTubeBlockEntity)
					.toList();

				// Repair is only requested when the cell became air, not when another block took
				// its place.
				if (next.isAir()) {
					for (BlockPos root : remaining) {
						if (w.getBlockEntity(root) instanceof VacuumTubeBlockEntity neighbour) {
							neighbour.repair(p);
						}
					}
				}
			}
		}

		// super runs last, after the block entity has been read.
		super.onRemove(s, w, p, next, moved);
	}
}
