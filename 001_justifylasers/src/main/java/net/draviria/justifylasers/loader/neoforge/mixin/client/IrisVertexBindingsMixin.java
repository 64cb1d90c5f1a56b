/*
 * Wraps getVertexFormatBindings so its result is never shorter than the pipeline's per-buffer
 * format array. A long enough result passes through as is. A shorter one is padded using the
 * pipeline's own formats.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Fills binding slots missing from a shorter result with the pipeline's own per-buffer formats. */
@Mixin(value = RenderPipeline.class, priority = 900)
abstract class IrisVertexBindingsMixin {
    @Shadow @Final private VertexFormat[] vertexFormatPerBuffer;
    /**
     * This is a lazily created copy of the per-buffer formats. It is kept per pipeline and reused
     * across calls, and every padded result hands back this same array.
     */
    @Unique private VertexFormat[] justifylasers$expandedBindings;

    @WrapMethod(method = "getVertexFormatBindings")
    private VertexFormat[] justifylasers$completeBindingSlots(Operation<VertexFormat[]> original) {
        VertexFormat[] bindings = original.call();
        if (bindings.length >= vertexFormatPerBuffer.length) return bindings;
        if (justifylasers$expandedBindings == null)
            justifylasers$expandedBindings = vertexFormatPerBuffer.clone();
        // Only the leading slots are overwritten. For example, with a 2-entry result over 4
        // buffers, slots 0 and 1 take the returned formats, and slots 2 and 3 keep what the shared
        // array already holds, which starts as the pipeline's own formats.
        System.arraycopy(bindings, 0, justifylasers$expandedBindings, 0, bindings.length);
        return justifylasers$expandedBindings;
    }
}
