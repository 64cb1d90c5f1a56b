/*
 * Blocks inventory-screen clicks that would drop items, when ChamberInventory.blockDrop says so
 * for the player.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.chambers.ChamberInventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
abstract class ChamberInventoryScreenMixin {
	@Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
	private void protectSlots(int slot, int button, ContainerInput action, Player player, CallbackInfo ci) {
		// THROW drops items from a slot. A PICKUP on slot -999 is a click outside the window,
		// which drops the item carried on the cursor. Other clicks are not affected.
		if ((action == ContainerInput.THROW || slot == -999 && action == ContainerInput.PICKUP)
				&& ChamberInventory.blockDrop(player)) {
			// The client has already carried out the click on its side, so the inventory is sent
			// again to undo that before the action is cancelled.
			ChamberInventory.sync(player);
			ci.cancel();
		}
	}
}
