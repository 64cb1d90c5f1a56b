/*
 * Accessor mixin that exposes a setter for LevelRenderer's levelRenderState field, with @Mutable
 * permitting assignment so a different LevelRenderState can be installed.
 */
package net.draviria.justifylasers.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface MirrorFrustumAccess {
    @Mutable
    @Accessor("levelRenderState")
    void justifylasers$state(LevelRenderState state);
}
