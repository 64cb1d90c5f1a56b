/*
 * Intercepts the player's mouse turn. The mirror controls may take the movement; otherwise the
 * turn is scaled by the portal and tag zoom sensitivities.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.MirrorControls;
import net.draviria.justifylasers.client.PortalControls;
import net.draviria.justifylasers.client.TagControls;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(MouseHandler.class)
public abstract class MirrorMouseMixin {
    @Redirect(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void justifylasers$turnMirror(LocalPlayer player, double dx, double dy) {
        // When MirrorControls.mouse returns true, the input is consumed and the player does not
        // turn.
        if (MirrorControls.mouse(dx, dy)) return;
        // Both sensitivity factors multiply together.
        float delta = RenderVersion.tickDelta(Minecraft.getInstance());
        // For example, factors of 0.5 and 0.4 give 0.2, so a dx of 10 turns by 2.
        double scale = PortalControls.mouseSensitivity(delta) * TagControls.mouseSensitivity(delta);
        player.turn(dx * scale, dy * scale);
    }
}
