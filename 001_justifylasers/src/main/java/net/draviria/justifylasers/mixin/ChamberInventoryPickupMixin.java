/*
 * Stops a player from picking up dropped items whenever ChamberInventory.blockPickup says so for
 * that player. The check runs before any of vanilla's pickup logic, and cancelling leaves the item
 * in the world.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.chambers.ChamberInventory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
abstract class ChamberInventoryPickupMixin {
	@Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
	private void protectPickup(Player player, CallbackInfo ci) {
		if (ChamberInventory.blockPickup(player)) {
			ci.cancel();
		}
	}
}
