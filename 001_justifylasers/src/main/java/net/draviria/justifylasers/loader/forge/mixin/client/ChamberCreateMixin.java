/*
 * Hooks CreateWorldScreen twice. Once init has finished, the screen is handed to
 * ChamberClient.prepareCreate. When onCreate starts, the same screen is passed to
 * ChamberClient.creatingLevel.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreateWorldScreen.class)
abstract class ChamberCreateMixin {
    @Inject(method = "init()V", at = @At("TAIL"))
    private void chamberPrepare(CallbackInfo ci) {
        ChamberClient.prepareCreate((CreateWorldScreen) (Object) this);
    }

    /**
     * Because this is injected at HEAD, ChamberClient is told before vanilla does any of its own
     * level creation work.
     */
    @Inject(method = "onCreate()V", at = @At("HEAD"))
    private void chamberStart(CallbackInfo ci) {
        ChamberClient.creatingLevel((CreateWorldScreen) (Object) this);
    }
}
