/*
 * Hooks the in-game HUD so that PortalHud adds the mod's portal indicators each time the crosshair
 * is extracted.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.PortalHud;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the portal indicators after the crosshair. */
@Mixin(Hud.class)
public abstract class PortalHudMixin {
    /**
     * TAIL runs after the vanilla crosshair extraction has finished, so PortalHud works on the
     * same graphics context with the crosshair already in place.
     */
    @Inject(method = "extractCrosshair", at = @At("TAIL"))
    private void justifylasers$portalIndicators(GuiGraphicsExtractor context, DeltaTracker tickCounter, CallbackInfo ci) {
        PortalHud.extractRenderState(context);
    }
}
