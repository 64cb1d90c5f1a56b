/*
 * Runs after the model manager applies a resource reload. It empties the mod's client render
 * caches and reloads four sound classes, so cached icons, meshes, geometry and shader state built
 * from the previous resources are not reused.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.ChamberTimerSound;
import net.draviria.justifylasers.client.MoverSound;
import net.draviria.justifylasers.client.TurretChorusSound;
import net.draviria.justifylasers.client.TurretVoiceSound;
import net.draviria.justifylasers.client.render.DissolveRenderer;
import net.draviria.justifylasers.client.render.EffectProgram;
import net.draviria.justifylasers.client.render.GpuGeometryCache;
import net.draviria.justifylasers.client.render.LaserDepthMerger;
import net.draviria.justifylasers.client.render.PortalRenderWorlds;
import net.draviria.justifylasers.client.render.PrintTextures;
import net.draviria.justifylasers.client.render.ResourceItemMeshes;
import net.draviria.justifylasers.client.render.SchematicIcons;
import net.draviria.justifylasers.client.screen.TabletGuide;
import net.minecraft.client.resources.model.ModelManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Clears Justify render caches and reloads its sounds after models are applied. */
@Mixin(ModelManager.class)
public abstract class ItemMeshReloadMixin {
  /**
   * At TAIL the new models are already applied, so any cache refilled after this point is rebuilt
   * from them.
   */
  @Inject(method = "apply", at = @At("TAIL"))
  private void justifylasers$reloadModels(CallbackInfo ci) {
    // Cached icons, guide content, print textures, item meshes, GPU geometry and portal render
    // worlds are dropped first.
    SchematicIcons.clear();
    TabletGuide.clear();
    PrintTextures.clear();
    ResourceItemMeshes.clear();
    GpuGeometryCache.clear();
    PortalRenderWorlds.clear();
    // The sound classes are reloaded here rather than cleared.
    TurretChorusSound.reload();
    TurretVoiceSound.reload();
    ChamberTimerSound.reload();
    MoverSound.reload();
    // Dissolve, effect-program and laser-depth state is cleared last, after the sounds.
    DissolveRenderer.clear();
    EffectProgram.clear();
    LaserDepthMerger.clear();
  }
}
