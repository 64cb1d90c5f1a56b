/*
 * Stops a player from picking up arrows and other projectiles whenever
 * ChamberInventory.blockPickup says so for that player. Cancelling at the start of playerTouch
 * leaves the projectile where it is.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.chambers.ChamberInventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
abstract class ChamberInventoryProjectileMixin {
	@Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
	private void protectPickup(Player player, CallbackInfo ci) {
		if (ChamberInventory.blockPickup(player)) {
			ci.cancel();
		}
	}
}
