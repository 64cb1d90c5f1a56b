/*
 * Skips extracting toast render state whenever the current screen is a ChamberScreen, so no toasts
 * are drawn over it.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.screen.ChamberScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses HUD toasts while a chamber screen is shown. */
@Mixin(ToastManager.class)
abstract class ChamberToastMixin {
  @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
  private void chamberPresentation(CallbackInfo ci) {
    // Only render-state extraction is cancelled; this hook does not touch how ToastManager adds or
    // queues toasts.
    if (Minecraft.getInstance().gui.screen() instanceof ChamberScreen) ci.cancel();
  }
}
