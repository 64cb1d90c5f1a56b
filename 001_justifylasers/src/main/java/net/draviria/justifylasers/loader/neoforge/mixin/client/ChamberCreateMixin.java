/*
 * Hooks the create-world screen so ChamberClient sees it at two points. The first is after the
 * screen has built its widgets. The second is just before world creation begins.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreateWorldScreen.class)
abstract class ChamberCreateMixin {
    @Inject(method = "init", at = @At("TAIL"))
    private void chamberPrepare(CallbackInfo ci) {
        ChamberClient.prepareCreate((CreateWorldScreen) (Object) this);
    }

    /**
     * Because this runs at HEAD, ChamberClient is told before the vanilla creation code runs.
     */
    @Inject(method = "onCreate", at = @At("HEAD"))
    private void chamberStart(CallbackInfo ci) {
        ChamberClient.creatingLevel((CreateWorldScreen) (Object) this);
    }
}
