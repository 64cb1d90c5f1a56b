/*
 * Shrinks the buffer sizes of section render dispatchers built while WorldViewCapture reports
 * rendering; dispatchers built at other times keep the vanilla sizes. The check happens only at
 * construction, so a dispatcher keeps its sizes for life.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.render.WorldViewCapture;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

// Dispatchers created for extra world views get smaller buffers than the main one.
@Mixin(SectionRenderDispatcher.class)
public abstract class PortalChunkBuffersMixin {
    /**
     * Replaces the 128 MiB constant with 32 MiB, a quarter of the size.
     */
    @ModifyConstant(method = "<init>", constant = @Constant(intValue = 134217728))
    private int justifylasers$vertexPages(int original) {
        return WorldViewCapture.rendering() ? 32 * 1024 * 1024 : original;
    }

    /**
     * Replaces the 32 MiB constant with 8 MiB.
     */
    @ModifyConstant(method = "<init>", constant = @Constant(intValue = 33554432))
    private int justifylasers$indexPages(int original) {
        return WorldViewCapture.rendering() ? 8 * 1024 * 1024 : original;
    }

    /**
     * Replaces the 98 MiB constant with 8 MiB, the largest relative cut of the three.
     */
    @ModifyConstant(method = "<init>", constant = @Constant(intValue = 102760448))
    private int justifylasers$stagingBudget(int original) {
        return WorldViewCapture.rendering() ? 8 * 1024 * 1024 : original;
    }
}
