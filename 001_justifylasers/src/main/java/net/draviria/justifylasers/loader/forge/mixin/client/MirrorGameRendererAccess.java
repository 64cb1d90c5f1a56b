/*
 * Accessor interface on GameRenderer: casting a renderer to it and calling justifylasers$camera
 * writes a new Camera into the final mainCamera field.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Makes the main camera of the game renderer replaceable. */
@Mixin(GameRenderer.class)
public interface MirrorGameRendererAccess {

    @Mutable
    @Accessor("mainCamera")
    void justifylasers$camera(Camera camera);
}
