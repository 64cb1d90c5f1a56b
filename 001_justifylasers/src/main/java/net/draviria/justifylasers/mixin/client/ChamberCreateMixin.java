package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.ChamberClient;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Intercepts vanilla world creation UI without editing the vanilla screen class. */
@Mixin(CreateWorldScreen.class)
abstract class ChamberCreateMixin {
  /** Prepares the create screen once vanilla init has finished.
   * @param ci Mixin callback info.
   */
  @Inject(method = "init", at = @At("TAIL"))
  private void chamberPrepare(CallbackInfo ci) {
    // Runs after vanilla builds its widgets. init runs again on resize, so this can run more than
    // once per screen.
    ChamberClient.prepareCreate((CreateWorldScreen) (Object) this);
  }

  /**
   * Fires before any vanilla level creation begins.
   */
  @Inject(method = "onCreate", at = @At("HEAD"))
  private void chamberStart(CallbackInfo ci) {
    ChamberClient.creatingLevel((CreateWorldScreen) (Object) this);
  }

}
