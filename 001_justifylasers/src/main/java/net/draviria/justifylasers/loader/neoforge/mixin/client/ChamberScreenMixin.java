/*
 * Watches screen changes on Gui so chamber menu media plays only while a ChamberScreen is open.
 * After setScreen finishes, the newly shown screen is checked. Any other screen stops the media,
 * and so does no screen at all, since instanceof is false for null.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberMenuMedia;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
abstract class ChamberScreenMixin {
    private Screen chamberPresentation(Screen screen) { return ChamberClient.present(screen); }

    // Every screen change passes through here; leaving a chamber screen stops its menu media.
    @Inject(method = "setScreen", at = @At("TAIL"))
    private void chamberAudioBoundary(Screen screen, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // Reading the current screen at TAIL tests the screen actually shown after the change, not
        // the argument that was passed in.
        if (!(minecraft.gui.screen() instanceof ChamberScreen)) ChamberMenuMedia.stop(minecraft);
    }
}
