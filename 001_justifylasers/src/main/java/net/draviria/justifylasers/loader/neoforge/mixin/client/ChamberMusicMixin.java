/*
 * Suspends vanilla background music handling while chamber music plays by skipping the music
 * manager's tick.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberMusic;
import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MusicManager.class)
public abstract class ChamberMusicMixin {
    /**
     * Cancelling at HEAD skips the whole vanilla tick for as long as ChamberMusic reports active.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void chamberMusic(CallbackInfo ci) {
        // Vanilla music stays paused while chamber music is active.
        if (ChamberMusic.active()) ci.cancel();
    }
}
