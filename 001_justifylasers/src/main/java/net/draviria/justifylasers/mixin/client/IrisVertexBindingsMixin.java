/*
 * Wraps RenderPipeline.getVertexFormatBindings so callers get at least as many entries as
 * vertexFormatPerBuffer holds. A shorter result is copied over a cached clone of that per-buffer
 * array, so the remaining slots keep the pipeline's own formats.
 */
package net.draviria.justifylasers.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Pads short vertex format bindings out to the pipeline's per-buffer layout. */
@Mixin(value = RenderPipeline.class, priority = 900)
abstract class IrisVertexBindingsMixin {
  @Shadow
  @Final
  private VertexFormat[] vertexFormatPerBuffer;

  /**
   * Created on first need for each pipeline and reused, so every padded result is the same array,
   * with its leading entries rewritten on each call.
   */
  @Unique
  private VertexFormat[] justifylasers$expandedBindings;

  @WrapMethod(method = "getVertexFormatBindings")
  private VertexFormat[] justifylasers$completeBindingSlots(
      Operation<VertexFormat[]> original) {
    VertexFormat[] bindings = original.call();
    // Example: 2 bindings against 3 buffers returns those 2 bindings followed by the pipeline's
    // third buffer format.
    if (bindings.length >= vertexFormatPerBuffer.length) return bindings;
    if (justifylasers$expandedBindings == null)
      justifylasers$expandedBindings = vertexFormatPerBuffer.clone();
    System.arraycopy(bindings, 0, justifylasers$expandedBindings, 0, bindings.length);
    return justifylasers$expandedBindings;
  }
}
