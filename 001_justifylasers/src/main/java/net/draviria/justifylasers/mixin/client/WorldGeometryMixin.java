/*
 * Submits the mod's world geometry at the start of each level feature submission, reading the same
 * LevelRenderState that PortalWorldUpdatesMixin fills during extraction.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.render.WorldGeometry;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class WorldGeometryMixin {
	/**
	 * HEAD puts this submission ahead of vanilla's own feature submissions into the same
	 * collector, and the outline flag is ignored.
	 */
	@Inject(method = "submitFeatures", at = @At("HEAD"))
	private void justifylasers$submitWorldGeometry(LevelRenderState state, SubmitNodeCollector collector, boolean outline, CallbackInfo ci) {
		WorldGeometry.submit(state, collector);
	}
}
