/*
 * Routes each read of a quad particle group's render-state field during extraction through the
 * world view capture. The capture gets the group's particle type and the original state, and its
 * return value becomes the state that the group's particles are extracted into.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.draviria.justifylasers.loader.neoforge.client.render.WorldViewCapture;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.QuadParticleGroup;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the world view capture replace the render state a particle group extracts into.
 */
@Mixin(QuadParticleGroup.class)
public abstract class PortalParticleStateMixin {
   @Shadow @Final private ParticleRenderType particleType;

   /**
    * Wraps the value of every read of particleTypeRenderState inside extractRenderState, so the
    * particles are written into whichever state particleState returns.
    */
   @ModifyExpressionValue(method = "extractRenderState", at = @At(value = "FIELD",
         target = "Lnet/minecraft/client/particle/QuadParticleGroup;particleTypeRenderState:Lnet/minecraft/client/renderer/state/level/QuadParticleRenderState;"))
   private QuadParticleRenderState justifylasers$viewParticles(QuadParticleRenderState original) {
      return WorldViewCapture.particleState(particleType, original);
   }
}
