/*
 * Hooks both ends of Gui.setScreen. At the start, the requested screen is replaced by whatever
 * ChamberClient.present returns. At the end, menu media is stopped unless the screen now shown is
 * a ChamberScreen.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberMenuMedia;
import net.draviria.justifylasers.client.screen.ChamberScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hooks screen changes to manage Aperture menu media. */
@Mixin(Gui.class)
abstract class ChamberScreenMixin {
  /**
   * argsOnly rewrites the setScreen parameter itself, so all of vanilla's screen-switch logic runs
   * with the presented screen.
   */
  @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
  private Screen chamberPresentation(Screen screen) {
    return ChamberClient.present(screen);
  }

  /** Stops menu media whenever the new screen is not a chamber screen. */
  @Inject(method = "setScreen", at = @At("TAIL"))
  private void chamberAudioBoundary(Screen screen, CallbackInfo ci) {
    Minecraft client = Minecraft.getInstance();
    // Checks the screen actually shown after the switch rather than the argument.
    if (!(client.gui.screen() instanceof ChamberScreen)) ChamberMenuMedia.stop(client);
  }
}
