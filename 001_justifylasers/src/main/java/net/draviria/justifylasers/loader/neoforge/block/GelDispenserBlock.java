/*
 * Ties a square emitter block to one GelKind and builds its block entity, passing the face size, a
 * size-scaled depth value and a factory that rebuilds a block with the same kind and size to
 * SquareEmitterBlock.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import net.draviria.justifylasers.loader.neoforge.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A square gel dispenser for one {@link GelKind}. The BlockEntity sits on part 0; interaction
 * opens its GUI for creative players who may build there.
 */
public final class GelDispenserBlock extends SquareEmitterBlock {
    public final GelKind kind;

    public GelDispenserBlock(BlockBehaviour.Properties settings, GelKind kind) {
        // The default size is 1, a single-cell face.
        this(settings, kind, 1);
    }

    public GelDispenserBlock(BlockBehaviour.Properties settings, GelKind kind, int size) {
        // The second value grows linearly with size, so size 2 gives 1.28 and size 3 gives 1.92.
        super(settings, properties -> new GelDispenserBlock(properties, kind, size), size, size * 0.64);
        this.kind = kind;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Cells other than part 0 get no entity, so the whole face shares one entity's state.
        return state.getValue(PART) == 0 ? new GelDispenserBlockEntity(pos, state) : null;
    }

    @Override
    protected InteractionResult useLaser(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Any clicked cell is mapped back to the part-0 cell, where the entity lives.
        BlockPos origin = origin(pos, state);
        if (!level.isClientSide()
                && player.getAbilities().instabuild
                && player.mayBuild()
                && level.mayInteract(player, origin)
                && level.getBlockEntity(origin) instanceof GelDispenserBlockEntity dispenser) {
            Platform.openScreen(player, dispenser);
        }
        // SUCCESS is returned even when no screen opens, such as for a survival player.
        return InteractionResult.SUCCESS;
    }
}
