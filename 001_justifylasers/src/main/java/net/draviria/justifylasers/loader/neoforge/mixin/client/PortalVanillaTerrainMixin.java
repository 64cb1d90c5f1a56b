/*
 * Adds helpers to the level renderer that supply a view position: when WorldViewCapture reports a
 * remote camera position, its coordinate is used; otherwise the local player's coordinate is used.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.render.WorldViewCapture;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LevelRenderer.class)
public abstract class PortalVanillaTerrainMixin {
    @SuppressWarnings("ShadowTarget")
    private double justifylasers$viewX(LocalPlayer self) {
        // Each helper queries the capture separately, so a null result falls back to the player's
        // coordinate for that axis alone.
        Vec3 eye = WorldViewCapture.remoteCameraPosition();
        return eye == null ? self.getX() : eye.x;
    }

    @SuppressWarnings("ShadowTarget")
    private double justifylasers$viewY(LocalPlayer self) {
        Vec3 eye = WorldViewCapture.remoteCameraPosition();
        return eye == null ? self.getY() : eye.y;
    }

    @SuppressWarnings("ShadowTarget")
    private double justifylasers$viewZ(LocalPlayer self) {
        Vec3 eye = WorldViewCapture.remoteCameraPosition();
        return eye == null ? self.getZ() : eye.z;
    }
}
