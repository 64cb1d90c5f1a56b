/*
 * Submits the mod's world geometry at the start of every feature submission pass, using the same
 * level render state and collector that the level renderer receives.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.render.WorldGeometry;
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
    * At HEAD, so the world geometry is submitted before the renderer submits its own features.
    */
   @Inject(method = "submitFeatures", at = @At("HEAD"))
   private void justifylasers$submitWorldGeometry(LevelRenderState levels, SubmitNodeCollector collector, boolean creativeBlocks, CallbackInfo callback) {
      WorldGeometry.submit(levels, collector);
   }
}
