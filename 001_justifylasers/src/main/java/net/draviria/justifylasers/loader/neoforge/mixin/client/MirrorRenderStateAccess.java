/*
 * Generates a setter for the game render state's levelRenderState field. @Mutable permits
 * reassignment of a final field, so the level state it carries can be replaced.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GameRenderState.class)
public interface MirrorRenderStateAccess {
    @Mutable
    @Accessor("levelRenderState")
    void justifylasers$levelState(LevelRenderState value);
}
