/*
 * Notifies laser blocks when a chunk is about to replace them, by wrapping the first BlockState.is
 * check in LevelChunk.setBlockState. The wrapped check still runs and its result is returned
 * unchanged, so vanilla's logic proceeds as before, with onRemove added as a side effect.
 */
package net.draviria.justifylasers.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.draviria.justifylasers.platform.LaserBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LevelChunk.class)
abstract class LaserBlockReplacementMixin {
    @WrapOperation(
            method = "setBlockState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/BlockState;is(Ljava/lang/Object;)Z",
                    ordinal = 0
            )
    )
    private boolean beforeRemoval(BlockState old, Object block, Operation<Boolean> original,
                                  @Local(argsOnly = true) BlockPos pos,
                                  @Local(argsOnly = true) BlockState next,
                                  @Local(argsOnly = true) int flags) {
        boolean same = original.call(old, block);
        // States are compared by identity, so any different state, even of the same block,
        // triggers onRemove. Whether bit 64 of the flags is set goes through as onRemove's last
        // argument.
        if (old != next && old.getBlock() instanceof LaserBlock device) {
            device.onRemove(old, ((LevelChunk) (Object) this).getLevel(), pos,
                    next, (flags & 64) != 0);
        }
        return same;
    }
}
