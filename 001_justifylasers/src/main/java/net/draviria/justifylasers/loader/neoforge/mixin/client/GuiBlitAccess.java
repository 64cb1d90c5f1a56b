/*
 * Exposes the graphics extractor's inner blit. Callers can then draw a textured quad with their
 * own pipeline and sampler, a screen rectangle from x0,y0 to x1,y1, a UV range and a tint color.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiBlitAccess {
    @Invoker("innerBlit")
    void justifyBlit(RenderPipeline pipeline, GpuTextureView texture, GpuSampler sampler,
                     int x0, int x1, int y0, int y1, float u0, float u1, float v0, float v1, int color);
}
