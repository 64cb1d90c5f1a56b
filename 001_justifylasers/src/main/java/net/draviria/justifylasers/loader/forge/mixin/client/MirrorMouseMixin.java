/*
 * Routes a mouse turn to the mirror controls first; if they do not claim it, the local player
 * turns by the raw deltas times the product of portal and tag sensitivity at the current tick
 * delta.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.MirrorControls;
import net.draviria.justifylasers.loader.forge.client.PortalControls;
import net.draviria.justifylasers.loader.forge.client.TagControls;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;

/** Lets mirror controls consume mouse turns first, otherwise scales them by portal and tag sensitivity. */
@Mixin(MouseHandler.class)
public abstract class MirrorMouseMixin {

    private void justifylasers$turnMirror(LocalPlayer player, double dx, double dy) {
        // A true return means the mirror took the motion, so the player is not turned at all.
        if (MirrorControls.mouse(dx, dy)) return;
        float delta = RenderVersion.tickDelta(Minecraft.getInstance());
        // Example: factors 0.5 and 0.8 give 0.4, so dx 10 turns the player by 4.
        double sensitivity = PortalControls.mouseSensitivity(delta) * TagControls.mouseSensitivity(delta);
        player.turn(dx * sensitivity, dy * sensitivity);
    }
}
