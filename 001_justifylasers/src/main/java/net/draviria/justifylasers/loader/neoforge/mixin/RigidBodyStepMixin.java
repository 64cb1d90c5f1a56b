/*
 * Passes the vanilla step height of any living entity to RigidBodyContact.stepHeight after
 * maxUpStep returns. Whatever that method returns becomes the entity's step height.
 */
package net.draviria.justifylasers.loader.neoforge.mixin;

import net.draviria.justifylasers.loader.neoforge.physics.RigidBodyContact;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets rigid body contact adjust a living entity's step height.
 */
@Mixin(LivingEntity.class)
public abstract class RigidBodyStepMixin {
    @Inject(method = "maxUpStep", at = @At("RETURN"), cancellable = true)
    private void justifylasers$matchClientBodyStep(CallbackInfoReturnable<Float> stepHeight) {
        // Reads the primitive float directly, without unboxing.
        float vanilla = stepHeight.getReturnValueF();
        stepHeight.setReturnValue(RigidBodyContact.stepHeight((LivingEntity) (Object) this, vanilla));
    }
}
