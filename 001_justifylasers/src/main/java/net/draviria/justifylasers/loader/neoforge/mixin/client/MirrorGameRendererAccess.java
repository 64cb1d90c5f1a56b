/*
 * Generates setters for the game renderer's main render target and main camera. @Mutable allows
 * both to be reassigned even when declared final, so either can be replaced on its own.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GameRenderer.class)
public interface MirrorGameRendererAccess {
    @Mutable
    @Accessor("mainRenderTarget")
    void justifylasers$framebuffer(RenderTarget framebuffer);

    @Mutable
    @Accessor("mainCamera")
    void justifylasers$camera(Camera camera);
}
