/*
 * Adds a button to the pause menu that opens ChamberAuthorScreen, with this pause screen as its
 * parent. The button appears only when chambers are enabled through JustifyApi, an integrated
 * server exists, and that server's chamber runtime state carries a manifest. Otherwise the vanilla
 * pause menu is left unchanged.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.screen.ApertureMenuButton;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberAuthorScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
abstract class ChamberPauseMixin extends Screen {
    protected ChamberPauseMixin(final Component title) { super(title); }

    @Inject(method = "init()V", at = @At("TAIL"))
    private void chamberMenu(CallbackInfo ci) {
        // getSingleplayerServer returns null while connected to a remote server, so the button
        // never appears in multiplayer.
        if (JustifyApi.chambers() && minecraft.getSingleplayerServer() != null) {
            ChamberRuntime.State state = ChamberRuntime.state(minecraft.getSingleplayerServer());
            // A missing state or a state without a manifest both leave the menu alone.
            if (state != null && state.manifest != null) {
                // Created at the origin with size 24; placeInPause is called with the pause screen
                // once the widget is registered.
                ApertureMenuButton button = new ApertureMenuButton(
                        0,
                        0,
                        24,
                        ChamberClient.text("author_title"),
                        () -> minecraft.setScreen(new ChamberAuthorScreen((Screen) (Object) this))
                );
                // Added to the screen's widget list first, so it renders and takes clicks like the
                // vanilla buttons.
                addRenderableWidget(button);
                button.placeInPause((PauseScreen) (Object) this);
                return;
            }
        }
    }
}
