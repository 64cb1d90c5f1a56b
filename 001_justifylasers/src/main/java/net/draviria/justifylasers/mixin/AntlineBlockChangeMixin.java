/*
 * Hooks LevelChunk.setBlockState at its head so that AntlineNetwork.changed gets the chunk's
 * level, the position and the incoming state while the chunk still holds the old one.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.antline.AntlineNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tells antline routes about a block change before the chunk stores the new state. */
@Mixin(LevelChunk.class)
abstract class AntlineBlockChangeMixin {
    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void changing(BlockPos position, BlockState state, int flags,
            CallbackInfoReturnable<BlockState> callback) {
        // Running at HEAD means this fires on every call, before the method's own body decides
        // anything.
        AntlineNetwork.changed(((LevelChunk)(Object)this).getLevel(), position, state);
    }
}
