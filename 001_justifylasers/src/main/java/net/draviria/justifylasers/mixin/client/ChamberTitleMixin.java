/*
 * Once the title screen finishes init, adds an Aperture menu button that calls ChamberClient.open
 * with the title screen, provided JustifyApi reports chambers enabled.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.screen.ApertureMenuButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds Aperture's menu button to the title screen. */
@Mixin(TitleScreen.class)
abstract class ChamberTitleMixin extends Screen {
  protected ChamberTitleMixin(Component title) {
    super(title);
  }

  @Inject(method = "init", at = @At("TAIL"))
  private void chamberMenu(CallbackInfo ci) {
    if (!JustifyApi.chambers()) return;
    // The button sits left of centre at width / 2 - 124 and height / 4 + 96; on a 480 by 270
    // screen that is x 116, y 163.
    addRenderableWidget(new ApertureMenuButton(width / 2 - 124, height / 4 + 96,
        () -> ChamberClient.open(this)));
  }
}
