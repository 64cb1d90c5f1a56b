/*
 * Exposes GuiGraphicsExtractor's innerBlit so code can draw a textured quad with an explicit
 * pipeline, sampler, pixel rectangle, UV range and color.
 */
package net.draviria.justifylasers.mixin.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes the private GUI blit primitive. */
@Mixin(GuiGraphicsExtractor.class)
public interface GuiBlitAccess {
  /**
   * Parameters must match the target's order exactly: edge coordinates left, right, top, bottom,
   * then u, uEnd, v, vEnd.
   */
  @SuppressWarnings("checkstyle:ParameterNumber")
  @Invoker("innerBlit")
  void justifyBlit(RenderPipeline pipeline, GpuTextureView texture, GpuSampler sampler,
      int left, int right, int top, int bottom, float u, float uEnd, float v, float vEnd,
      int color);
}
