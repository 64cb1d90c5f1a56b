/*
 * Cancels MusicManager.tick at its head whenever ChamberMusic.active() reports true, so vanilla
 * music selection and playback updates are skipped for that tick.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMusic;
import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MusicManager.class)
public abstract class ChamberMusicMixin {
    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true)
    private void chamberMusic(CallbackInfo ci) {
        if (ChamberMusic.active()) ci.cancel();
    }
}
