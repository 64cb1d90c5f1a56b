package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.chambers.ChamberMenuMedia;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stops menu media at the start of client shutdown. */
@Mixin(Minecraft.class)
abstract class ChamberShutdownMixin {
  /** @param ci Mixin callback info. */
  @Inject(method = "close", at = @At("HEAD"))
  private void chamberAudioShutdown(CallbackInfo ci) {
    // Runs at HEAD, so menu media stops before the rest of close runs.
    ChamberMenuMedia.stop((Minecraft) (Object) this);
  }
}
