/*
 * Hooks client shutdown so chamber menu media is stopped before the rest of close runs.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberMenuMedia;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stops chamber menu media when Minecraft closes. */
@Mixin(Minecraft.class)
abstract class ChamberShutdownMixin {
    /**
     * Placing this at HEAD stops the media before any of the vanilla close code executes.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void chamberAudioShutdown(CallbackInfo ci) {
        ChamberMenuMedia.stop((Minecraft) (Object) this);
    }
}
