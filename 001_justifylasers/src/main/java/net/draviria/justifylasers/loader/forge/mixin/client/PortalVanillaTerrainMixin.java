/*
 * Supplies LevelRenderer with a view position one axis at a time. Each helper reads
 * WorldViewCapture's remote camera position afresh and falls back to the player's coordinate on
 * that axis when none is set.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.render.WorldViewCapture;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LevelRenderer.class)
public abstract class PortalVanillaTerrainMixin {
	// Use the remote camera position while a portal view is captured, otherwise the player's position.
	private double justifylasers$viewX(final LocalPlayer player) {
		final Vec3 eye = WorldViewCapture.remoteCameraPosition();
		return eye == null ? player.getX() : eye.x; }
	private double justifylasers$viewY(final LocalPlayer player) {
		final Vec3 eye = WorldViewCapture.remoteCameraPosition();
		return eye == null ? player.getY() : eye.y; }
	private double justifylasers$viewZ(final LocalPlayer player) {
		final Vec3 eye = WorldViewCapture.remoteCameraPosition();
		return eye == null ? player.getZ() : eye.z; }
}
