/*
 * Gives every entity a FaithMotion state slot and runs FaithMotion's per-tick logic before the
 * entity's own tick.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.faith.FaithMotion;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class FaithMovementMixin implements FaithMotion.Carrier {
	@Unique
	private FaithMotion.State justifylasers$faith;

	@Override
	public FaithMotion.State justifylasers$existingFaithState() {
		return justifylasers$faith;
	}

	@Override
	public FaithMotion.State justifylasers$faithState() {
		// The state is created the first time it is asked for and then kept, so entities that
		// never use faith motion hold no state.
		if (justifylasers$faith == null) {
			justifylasers$faith = new FaithMotion.State();
		}
		return justifylasers$faith;
	}

	@Inject(method = "tick", at = @At("HEAD"))
	private void justifylasers$cancelExternalTakeover(CallbackInfo ci) {
		FaithMotion.tick((Entity) (Object) this);
	}
}
