/*
 * Provides an invisible block that fills one cell of a vacuum tube and forwards its behaviour to
 * the tubes that own it. TubePartBlockEntity supplies the shape, the owning tube roots and the
 * controller. Clicks go to VacuumTubeBlock.use, neighbour changes make each owning tube recheck
 * power, and breaking goes through TubeAssembly. Because one cell can be listed by several tube
 * roots, removing it lets the surviving tubes repair it.
 */
package net.draviria.justifylasers.block;

import java.util.List;

import net.draviria.justifylasers.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.tube.TubeAssembly;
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

/** An invisible part of a vacuum tube; its shape comes from its block entity. */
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
        // Outline and collision share the block entity's shape; without a TubePartBlockEntity the
        // cell has no shape.
        return getCollisionShape(state, level, pos, context);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return level.getBlockEntity(pos) instanceof TubePartBlockEntity part
                ? part.shape() : Shapes.empty();
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // TubeAssembly.breakPart runs before the usual destroy handling in super.
        TubeAssembly.breakPart(level, pos, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useLaser(
            BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        return VacuumTubeBlock.use(level, pos, player);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block source, Orientation from, boolean notify) {
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof TubePartBlockEntity part)) {
            return;
        }
        // Each owner in a loaded chunk that is still a vacuum tube recomputes its power. Owners in
        // unloaded chunks are skipped.
        for (BlockPos root : part.owners()) {
            if (level.hasChunkAt(root) && level.getBlockEntity(root) instanceof VacuumTubeBlockEntity tube) {
                tube.powerChanged();
            }
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        if (state.getBlock() != next.getBlock() && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof TubePartBlockEntity part) {
            // The owners and the controller are read before the tube is removed.
            List<BlockPos> owners = part.owners();
            VacuumTubeBlockEntity tube = part.controller();
            // Breaking a part removes its whole tube, unless that tube is
            // already being removed.
            if (tube != null && !TubeAssembly.removing(tube.getBlockPos())) {
                TubeAssembly.remove(tube, part.dropOnBreak());
                // This list is built after the removal, so it keeps only owners other than the
                // removed tube that are still loaded vacuum tube entities.
                List<BlockPos> remaining = owners.stream()
                        .filter(owner -> !owner.equals(tube.getBlockPos())
                                && level.hasChunkAt(owner) && level.getBlockEntity(owner) instanceof VacuumTubeBlockEntity)
                        .toList();
                // Other tubes that shared this cell get to repair it.
                if (next.isAir()) {
                    // Repair happens only when the cell became air; if another block replaced it,
                    // the other tubes leave it alone.
                    for (BlockPos root : remaining) {
                        if (level.getBlockEntity(root) instanceof VacuumTubeBlockEntity neighbour) {
                            neighbour.repair(pos);
                        }
                    }
                }
            }
        }
        // super runs last, after the block entity has been read.
        super.onRemove(state, level, pos, next, moved);
    }
}
