/*
 * After the pause screen builds its widgets, adds an author-menu button that opens
 * ChamberAuthorScreen with the pause screen passed in. The button appears only when chambers are
 * enabled, an integrated server is running, and that server's chamber runtime state has a
 * manifest.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.chambers.ChamberRuntime;
import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.screen.ApertureMenuButton;
import net.draviria.justifylasers.client.screen.ChamberAuthorScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the author menu item to the pause screen when a chamber manifest is loaded. */
@Mixin(PauseScreen.class)
abstract class ChamberPauseMixin extends Screen {
  /**
   * Lets the mixin extend Screen and reach minecraft, width and addRenderableWidget; Mixin never
   * runs this constructor.
   */
  protected ChamberPauseMixin(Component title) {
    super(title);
  }

  @Inject(method = "init", at = @At("TAIL"))
  private void chamberMenu(CallbackInfo ci) {
    // A client with no integrated server returns here, so multiplayer pause screens get no button.
    if (!JustifyApi.chambers() || minecraft.getSingleplayerServer() == null) return;
    ChamberRuntime.State state = ChamberRuntime.state(minecraft.getSingleplayerServer());
    // Both a missing state and a state without a manifest leave the pause screen unchanged.
    if (state == null || state.manifest == null) return;
    ApertureMenuButton button = new ApertureMenuButton(0, 0, 24, ChamberClient.text("author_title"),
        () -> minecraft.gui.setScreen(new ChamberAuthorScreen(this)));
    addRenderableWidget(button);
    // The button is created at 0,0 and placed only after vanilla init has run, so the pause
    // screen's own widgets already exist when it is positioned.
    button.placeInPause((PauseScreen) (Object) this);
  }
}
