/*
 * Defines the filler block of a vacuum-tube assembly. Its shape, owning tubes and controlling tube
 * are read from its block entity. Clicks go to VacuumTubeBlock.use. Neighbour updates notify each
 * loaded owning tube, and removal tears down the controller's assembly and asks the other loaded
 * owners to repair.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import java.util.List;

import net.draviria.justifylasers.loader.neoforge.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.tube.TubeAssembly;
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
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** An invisible part of a vacuum-tube assembly: its shape comes from its block entity, and use,
 * power changes and removal are passed on to the owning tubes. */
public final class TubePartBlock extends LaserBlock {
    public TubePartBlock(BlockBehaviour.Properties settings) {
        super(settings, TubePartBlock::new);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TubePartBlockEntity(pos, state);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline matches the collision shape; both are read from the block entity.
        return getCollisionShape(state, level, pos, context);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Without a TubePartBlockEntity at pos, the part has no shape at all.
        return level.getBlockEntity(pos) instanceof TubePartBlockEntity part ? part.shape() : Shapes.empty();
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A click here is handled exactly like a click on a tube.
        return VacuumTubeBlock.use(level, pos, player);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block source,
            Orientation orientation, boolean moved) {
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof TubePartBlockEntity part)) {
            return;
        }
        for (var root : part.owners()) {
            // The hasChunkAt check keeps owners in unloaded chunks from being looked up, so those
            // owners miss this update.
            if (level.hasChunkAt(root) && level.getBlockEntity(root) instanceof VacuumTubeBlockEntity tube) {
                tube.powerChanged();
            }
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        if (state.getBlock() != next.getBlock() && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof TubePartBlockEntity part) {
            // breaking any part removes the whole assembly of its controlling tube
            List<BlockPos> owners = part.owners();
            // The owner list is read before TubeAssembly.remove runs, so the repair step works
            // from the owners as they were.
            var tube = part.controller();
            // Without a controller, nothing is removed or repaired. The removing check skips a
            // tube whose assembly is already being taken down.
            if (tube != null && !TubeAssembly.removing(tube.getBlockPos())) {
                TubeAssembly.remove(tube, part.dropOnBreak());
                // other loaded tubes that shared this part repair themselves once it is air
                List<BlockPos> remaining = owners.stream()
                        .filter(v -> !v.equals(tube.getBlockPos()) && level.hasChunkAt(v)
                                && level.getBlockEntity(v) instanceof VacuumTubeBlockEntity)
                        .toList();
                // Repairs happen only when the cell becomes air, not when another block replaces
                // it. The owners are filtered after the removal, so only positions that still hold
                // a VacuumTubeBlockEntity are asked.
                if (next.isAir()) {
                    for (var root : remaining) {
                        if (level.getBlockEntity(root) instanceof VacuumTubeBlockEntity neighbour) {
                            neighbour.repair(pos);
                        }
                    }
                }
            }
        }
        // super runs last because the code above needs this part's block entity.
        super.onRemove(state, level, pos, next, moved);
    }
}
