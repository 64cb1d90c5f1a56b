package net.draviria.justifylasers.loader.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Fires a laser block's {@code onRemove} hook whenever its state is replaced in a
 * chunk, including replacements that keep the same kind of block. It writes no
 * block itself: this runs while {@code setBlockState} is mid-call, so any cleanup
 * a laser needs must go through {@code onRemove}, not a nested block write.
 */
@Mixin(LevelChunk.class)
abstract class LaserBlockReplacementMixin {
    /**
     * Wraps the first BlockState.is call in setBlockState, so the hook runs before the chunk
     * stores the new state, even when the block type stays the same.
     */
    @WrapOperation(method = "setBlockState", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;is(Ljava/lang/Object;)Z", ordinal = 0))
    private boolean beforeRemoval(BlockState old, Object block, Operation<Boolean> original, @Local(argsOnly = true) BlockPos pos, @Local(argsOnly = true) BlockState next, @Local(argsOnly = true) int flags) {
        // The vanilla check runs first and its result is returned unchanged, so setBlockState's
        // own same-block handling is unaffected.
        boolean same = original.call(old, block);
        // Identical state objects mean nothing is replaced, so onRemove is skipped for them.
        if (old != next && old.getBlock() instanceof LaserBlock device) {
            // Bit 64 of the update flags becomes onRemove's final boolean.
            device.onRemove(old, ((LevelChunk) (Object) this).getLevel(), pos, next, (flags & 64) != 0);
        }

        return same;
    }
}
