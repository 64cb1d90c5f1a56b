/*
 * Ties chamber menu audio to the screen in view on the client. After every setScreen call,
 * ChamberMenuMedia is stopped unless the current screen is a ChamberScreen, and it is also stopped
 * as the client shuts down. A helper passes screens through ChamberClient.present.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMenuMedia;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class ChamberScreenMixin {
    private Screen chamberPresentation(Screen screen) {
        return ChamberClient.present(screen);
    }

    @Inject(method = "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("TAIL"))
    private void chamberAudioBoundary(Screen screen, CallbackInfo ci) {
        Minecraft client = (Minecraft) (Object) this;
        // Tests client.screen rather than the argument, because setScreen can end with a different
        // screen than requested, such as a title screen for null.
        if (!(client.screen instanceof ChamberScreen)) ChamberMenuMedia.stop(client);
    }

    @Inject(method = "destroy()V", at = @At("HEAD"))
    private void chamberAudioShutdown(CallbackInfo ci) {
        ChamberMenuMedia.stop((Minecraft) (Object) this);
    }
}
