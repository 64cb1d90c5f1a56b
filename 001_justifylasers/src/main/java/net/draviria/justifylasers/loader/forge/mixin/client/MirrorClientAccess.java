/*
 * Replaces the Minecraft client's main render target and level renderer through generated setters;
 * Mutable lifts the final modifier so both fields can be reassigned while running.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MirrorClientAccess {

    @Mutable
    @Accessor("mainRenderTarget")
    void justifylasers$framebuffer(RenderTarget framebuffer);

    @Mutable
    @Accessor("levelRenderer")
    void justifylasers$worldRenderer(LevelRenderer worldRenderer);
}
