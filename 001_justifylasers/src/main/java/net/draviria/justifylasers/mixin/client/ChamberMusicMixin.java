/*
 * Cancels the music manager's tick at its start whenever ChamberMusic reports active, so vanilla
 * music handling is skipped for that tick.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.chambers.ChamberMusic;
import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Pauses vanilla music handling while chamber music is active. */
@Mixin(MusicManager.class)
public abstract class ChamberMusicMixin {
  @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
  private void chamberMusic(CallbackInfo ci) {
    // Checked on every tick, so vanilla handling resumes on the first tick after active turns
    // false.
    if (ChamberMusic.active()) ci.cancel();
  }
}
