/*
 * Accessor mixin that gives the mod a setter for Minecraft's levelRenderer field, with @Mutable
 * allowing the final field to be reassigned.
 */
package net.draviria.justifylasers.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MirrorClientAccess {
    @Mutable
    @Accessor("levelRenderer")
    void justifylasers$worldRenderer(LevelRenderer renderer);
}
