/*
 * Lets RigidBodyContact set the step-up height of every living entity, not only players, starting
 * from the height vanilla computed.
 */
package net.draviria.justifylasers.loader.forge.mixin;

import net.draviria.justifylasers.loader.forge.physics.RigidBodyContact;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class RigidBodyStepMixin {
	@Inject(method = "maxUpStep()F",
			at = @At("RETURN"), cancellable = true)
	private void justifylasers$matchClientBodyStep(CallbackInfoReturnable<Float> ci) {
		// getReturnValueF reads the unboxed float. Whatever stepHeight returns replaces it,
		// including a value lower than vanilla's.
		ci.setReturnValue(RigidBodyContact.stepHeight((LivingEntity) (Object) this, ci.getReturnValueF()));
	}
}
