/*
 * Adds a creator-information button to the pause menu when the player is in a singleplayer chamber
 * world. The button is built after vanilla init finishes, registered as a widget, and then
 * positioned relative to the pause screen. Clicking it opens ChamberAuthorScreen with the pause
 * screen as its parent, so leaving it can return there.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.draviria.justifylasers.loader.neoforge.client.screen.ApertureMenuButton;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberAuthorScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
abstract class ChamberPauseMixin extends Screen {
    /**
     * This constructor exists so the mixin can extend Screen and reach its minecraft field and
     * addRenderableWidget.
     */
    protected ChamberPauseMixin(Component title) { super(title); }

    @Inject(method = "init", at = @At("TAIL"))
    private void chamberMenu(CallbackInfo ci) {
        // Creator information is only offered in a singleplayer chamber world with a manifest.
        if (!JustifyApi.chambers() || minecraft.getSingleplayerServer() == null) return;
        var state = ChamberRuntime.state(minecraft.getSingleplayerServer());
        if (state == null || state.manifest == null) return;
        // The button starts at 0,0 with size 24, and placeInPause moves it to its final spot
        // afterwards.
        ApertureMenuButton button = new ApertureMenuButton(0, 0, 24, ChamberClient.text("author_title"),
                () -> minecraft.gui.setScreen(new ChamberAuthorScreen((Screen) (Object) this)));
        addRenderableWidget(button);
        // Placement runs after registration, so the button is already in the widget list when it
        // is moved.
        button.placeInPause((PauseScreen) (Object) this);
    }
}
