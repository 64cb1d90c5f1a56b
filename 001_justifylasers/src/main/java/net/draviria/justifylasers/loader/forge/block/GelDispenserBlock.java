/*
 * Defines a gel dispenser block that records its GelKind and otherwise builds on
 * SquareEmitterBlock, adding a block entity on the origin part and a creative-only screen.
 */
package net.draviria.justifylasers.loader.forge.block;

import net.draviria.justifylasers.loader.forge.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class GelDispenserBlock extends SquareEmitterBlock {
    /**
     * Passed into the factory lambda so that a rebuilt copy keeps the same kind.
     */
    public final GelKind kind;

    public GelDispenserBlock(Properties s, GelKind kind) {
        this(s, kind, 1);
    }

    public GelDispenserBlock(Properties s, GelKind kind, int size) {
        // The last argument scales linearly with size: size 1 gives 0.64, and size 2 gives 1.28.
        super(s, p -> new GelDispenserBlock(p, kind, size), size, 0.64 * size);
        this.kind = kind;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == 0 ? new GelDispenserBlockEntity(pos, state) : null;
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos origin = origin(pos, state);
        if (!level.isClientSide) {
            if (player.getAbilities().instabuild && player.mayBuild()
                    && level.mayInteract(player, origin) && level.getBlockEntity(origin) instanceof GelDispenserBlockEntity be) {
                Platform.openScreen(player, be);
            }
        }
        // Unlike the funnel and the dropper, this returns SUCCESS even when the origin has no
        // dispenser entity or the player may not open it.
        return InteractionResult.SUCCESS;
    }
}
