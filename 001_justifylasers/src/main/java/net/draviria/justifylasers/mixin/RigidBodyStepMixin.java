/*
 * Replaces the value returned by LivingEntity.maxUpStep with the result of
 * RigidBodyContact.stepHeight, which receives the entity and the height that would otherwise have
 * been returned.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.physics.RigidBodyContact;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@code RigidBodyContact} adjust the step height of living entities. */
@Mixin(LivingEntity.class)
public abstract class RigidBodyStepMixin {
    @Inject(method = "maxUpStep", at = @At("RETURN"), cancellable = true)
    private void justifylasers$matchClientBodyStep(CallbackInfoReturnable<Float> callback) {
        // getReturnValueF reads the primitive float result; whatever stepHeight returns, including
        // the unchanged input, becomes the step height.
        callback.setReturnValue(RigidBodyContact.stepHeight(
            (LivingEntity)(Object)this, callback.getReturnValueF()));
    }
}
