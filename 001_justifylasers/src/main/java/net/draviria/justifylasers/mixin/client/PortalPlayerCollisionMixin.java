/*
 * Cancels the local player's push-out-of-blocks step whenever PortalNetwork reports that the
 * player occupies a portal opening.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.portal.PortalNetwork;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remove only the wall-push step while the player straddles the opening.
 */
@Mixin(LocalPlayer.class)
public abstract class PortalPlayerCollisionMixin {
	@Inject(method = "moveTowardsClosestSpace", at = @At("HEAD"), cancellable = true)
	private void justifylasers$allowAperture(double x, double z, CallbackInfo ci) {
		// The cast through Object is needed because the mixin class is not a LocalPlayer at
		// compile time. At runtime, this is the player being moved.
		if (PortalNetwork.occupiesOpening((LocalPlayer) (Object) this)) ci.cancel();
	}
}
