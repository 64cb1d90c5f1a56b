/*
 * Shrinks the buffer sizes the section render dispatcher is constructed with whenever
 * WorldViewCapture reports rendering, and keeps the vanilla sizes otherwise. The check happens
 * only in the constructor, so a dispatcher keeps whichever sizes it started with.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.render.WorldViewCapture;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(SectionRenderDispatcher.class)
public abstract class PortalChunkBuffersMixin {
    /**
     * Vertex and index sizes both drop to a quarter: 134,217,728 becomes 33,554,432, and
     * 33,554,432 becomes 8,388,608.
     */
    @ModifyConstant(method = "<init>", constant = @Constant(intValue = 134_217_728))
    private int justifylasers$vertexPages(int original) {
        return WorldViewCapture.rendering() ? 33_554_432 : original;
    }

    @ModifyConstant(method = "<init>", constant = @Constant(intValue = 33_554_432))
    private int justifylasers$indexPages(int original) {
        return WorldViewCapture.rendering() ? 8_388_608 : original;
    }

    /**
     * The staging budget drops from 102,760,448 to 8,388,608, about a twelfth of the vanilla
     * value.
     */
    @ModifyConstant(method = "<init>", constant = @Constant(intValue = 102_760_448))
    private int justifylasers$stagingBudget(int original) {
        return WorldViewCapture.rendering() ? 8_388_608 : original;
    }
}
