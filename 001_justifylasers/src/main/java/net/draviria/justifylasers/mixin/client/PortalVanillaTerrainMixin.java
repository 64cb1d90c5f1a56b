/*
 * Supplies view coordinates to class_761 code, substituting the camera position captured by
 * WorldViewCapture whenever one exists and otherwise using the player's own coordinates.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.render.WorldViewCapture;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_746;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Uses the captured remote camera position, when there is one, in place of the player's position.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class PortalVanillaTerrainMixin {
    /**
     * Each axis helper calls remoteCameraPosition separately, so if the capture changes between
     * calls the three coordinates can come from different sources; a null result selects the
     * player's value for that axis.
     */
    private double justifylasers$viewX(final class_746 player) {
        final class_243 eye = WorldViewCapture.remoteCameraPosition();

        return eye == null ? player.method_23317() : eye.field_1352;
    }

    private double justifylasers$viewY(final class_746 player) {
        final class_243 eye = WorldViewCapture.remoteCameraPosition();

        return eye == null ? player.method_23318() : eye.field_1351;
    }

    private double justifylasers$viewZ(final class_746 player) {
        final class_243 eye = WorldViewCapture.remoteCameraPosition();
        return eye == null ? player.method_23321() : eye.field_1350;
    }
}
