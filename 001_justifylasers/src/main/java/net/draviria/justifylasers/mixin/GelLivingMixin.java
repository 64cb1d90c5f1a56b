/*
 * Wires gel behaviour into living-entity movement. A player's input is sampled at the start of
 * travel and of a ground jump, and a completed jump triggers the gel jump handler. Every living
 * entity runs gel finishing after travel, and fall damage is cancelled whenever gel cushions the
 * entity.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.gel.GelMotion;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class GelLivingMixin {
    @Inject(method = {"travel", "jumpFromGround"}, at = @At("HEAD"))
    private void justifylasers$sampleGelJump(CallbackInfo ci) {
        // sampleInput is a consumer field invoked here, so whatever it holds receives the player
        // before travel or the jump runs.
        if ((Object) this instanceof Player p) GelMotion.sampleInput.accept(p);
    }

    @Inject(method = "jumpFromGround", at = @At("RETURN"))
    private void justifylasers$deliberateGelJump(CallbackInfo ci) {
        // Runs after vanilla has applied the jump velocity, so the gel handler can adjust it.
        if ((Object) this instanceof Player p) GelMotion.playerJump(p);
    }

    @Inject(method = "travel", at = @At("RETURN"))
    private void justifylasers$gelAfterDrag(Vec3 input, CallbackInfo ci) {
        GelMotion.finish((LivingEntity) (Object) this);
    }

    @Inject(method = "causeFallDamage", at = @At("HEAD"), cancellable = true)
    private void justifylasers$gelCushion(double distance, float multiplier, DamageSource source,
                                          CallbackInfoReturnable<Boolean> ci) {
        // Returning false ends the damage calculation before vanilla applies anything.
        if (GelMotion.cushions((LivingEntity) (Object) this)) ci.setReturnValue(false);
    }
}
