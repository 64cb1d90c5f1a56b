/*
 * Routes a mouse turn to MirrorControls first and turns the player only when the mirror does not
 * take the movement. The turn is scaled by the portal and tag sensitivities for the current tick
 * delta.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.MirrorControls;
import net.draviria.justifylasers.loader.neoforge.client.PortalControls;
import net.draviria.justifylasers.loader.neoforge.client.TagControls;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MouseHandler.class)
public abstract class MirrorMouseMixin {
    private void justifylasers$turnMirror(LocalPlayer player, double dx, double dy) {
        if (!MirrorControls.mouse(dx, dy)) {
            // Unless a mirror takes the movement, the turn is scaled by the portal and tag aiming sensitivity.
            float delta = RenderVersion.tickDelta(Minecraft.getInstance());
            // The two factors multiply. For example, a portal factor of 0.5 and a tag factor of
            // 0.5 turn the view by a quarter of the raw dx and dy.
            double sensitivity = PortalControls.mouseSensitivity(delta) * TagControls.mouseSensitivity(delta);
            player.turn(dx * sensitivity, dy * sensitivity);
        }
    }
}
