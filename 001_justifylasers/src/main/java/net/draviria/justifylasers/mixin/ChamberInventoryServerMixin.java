/*
 * Applies ChamberInventory's drop rules and carried-over state to server players.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.chambers.ChamberInventory;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class ChamberInventoryServerMixin {
	/**
	 * Covers dropping the selected item straight from the hotbar, which does not go through a
	 * container click. The inventory is sent again first, so the client copy matches after the
	 * cancel.
	 */
	@Inject(method = "drop(Z)V", at = @At("HEAD"), cancellable = true)
	private void protectSelected(boolean dropEntireStack, CallbackInfo ci) {
		ServerPlayer player = (ServerPlayer) (Object) this;
		if (ChamberInventory.blockDrop(player)) {
			ChamberInventory.sync(player);
			ci.cancel();
		}
	}

	/**
	 * restoreFrom fills a new player object from the old one. Running at TAIL lets
	 * ChamberInventory copy its own data after vanilla has finished copying.
	 */
	@Inject(method = "restoreFrom", at = @At("TAIL"))
	private void copy(ServerPlayer oldPlayer, boolean restoreAll, CallbackInfo ci) {
		ChamberInventory.copy(oldPlayer, (ServerPlayer) (Object) this);
	}
}
