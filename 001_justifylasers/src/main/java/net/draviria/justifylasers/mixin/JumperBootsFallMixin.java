/*
 * Cancels fall damage for entities that a faith launch reports as landed, or that wear jumper
 * boots in the feet slot. The landing calculation is cut off at its start in both cases. For boots
 * only, any damage tagged as a fall is also refused in hurtServer, which covers fall damage that
 * arrives without going through causeFallDamage.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.faith.FaithLaunch;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class JumperBootsFallMixin {
    private boolean justifylasers$wearingJumpBoots() {
        // The null check keeps the helper returning false when the boots item is not registered,
        // so nothing is absorbed in that case.
        return ModPortals.JUMPER_BOOTS != null && ((LivingEntity) (Object) this)
                .getItemBySlot(EquipmentSlot.FEET).is(ModPortals.JUMPER_BOOTS);
    }

    @Inject(method = "causeFallDamage", at = @At("HEAD"), cancellable = true)
    private void justifylasers$absorbLanding(double distance, float multiplier, DamageSource source,
                                             CallbackInfoReturnable<Boolean> ci) {
        if (FaithLaunch.landed((LivingEntity) (Object) this) || justifylasers$wearingJumpBoots()) {
            ci.setReturnValue(false);
        }
    }

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void justifylasers$absorbFallDamage(ServerLevel level, DamageSource source, float amount,
                                                CallbackInfoReturnable<Boolean> ci) {
        // Only the boots apply here, so a faith landing alone does not block tagged fall damage
        // sent straight to hurtServer.
        if (source.is(DamageTypeTags.IS_FALL) && justifylasers$wearingJumpBoots()) {
            ci.setReturnValue(false);
        }
    }
}
