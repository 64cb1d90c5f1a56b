/*
 * At each return of LevelChunk.setBlockState, reports the chunk's level, the position, the
 * method's return value and the requested new state to TemporalBuilding.changed. This hooks every
 * chunk-level block write, not only those made by players.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.portal.TemporalBuilding;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports every chunk block-state change, with the previous and new state,
 * to temporal building.
 */
@Mixin(LevelChunk.class)
abstract class TemporalBlockChangeMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void changed(BlockPos position, BlockState state, int flags,
            CallbackInfoReturnable<BlockState> callback) {
        // The return value, which vanilla uses for the previous state and leaves null when nothing
        // changed, is passed on as is, so the receiver must handle null.
        TemporalBuilding.changed(((LevelChunk)(Object)this).getLevel(), position,
            callback.getReturnValue(), state);
    }
}
