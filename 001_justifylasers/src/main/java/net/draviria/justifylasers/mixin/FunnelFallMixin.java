/*
 * Cancels fall damage for any living entity the funnel logic reports as supported, by returning
 * false at the start of the damage calculation so the vanilla code never runs.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.funnel.FunnelMotion;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class FunnelFallMixin {
    @Inject(method = "causeFallDamage", at = @At("HEAD"), cancellable = true)
    private void justifylasers$caughtByFunnel(double distance, float multiplier, DamageSource source, CallbackInfoReturnable<Boolean> ci) {
        if (FunnelMotion.supported((LivingEntity) (Object) this)) {
            ((LivingEntity) (Object) this).fallDistance = 0.0;
            ci.setReturnValue(false);
        }
    }
}
