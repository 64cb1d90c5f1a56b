/*
 * Runs after the model manager applies a resource reload. It calls clear on a set of client render
 * and GUI caches, such as schematic icons, print textures, item meshes, GPU geometry, portal
 * render worlds, dissolve and effect programs, and laser depth merging. It then calls reload on
 * the turret, chamber timer and mover sound classes. No data passes between the calls; each resets
 * its own state.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.ChamberTimerSound;
import net.draviria.justifylasers.loader.neoforge.client.MoverSound;
import net.draviria.justifylasers.loader.neoforge.client.TurretChorusSound;
import net.draviria.justifylasers.loader.neoforge.client.TurretVoiceSound;
import net.draviria.justifylasers.loader.neoforge.client.render.DissolveRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.EffectProgram;
import net.draviria.justifylasers.loader.neoforge.client.render.GpuGeometryCache;
import net.draviria.justifylasers.loader.neoforge.client.render.LaserDepthMerger;
import net.draviria.justifylasers.loader.neoforge.client.render.PortalRenderWorlds;
import net.draviria.justifylasers.loader.neoforge.client.render.PrintTextures;
import net.draviria.justifylasers.loader.neoforge.client.render.ResourceItemMeshes;
import net.draviria.justifylasers.loader.neoforge.client.render.SchematicIcons;
import net.draviria.justifylasers.loader.neoforge.client.screen.TabletGuide;
import net.minecraft.client.resources.model.ModelManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelManager.class)
public abstract class ItemMeshReloadMixin {
    /**
     * TAIL placement means these resets run only once the apply step has completed.
     */
    @Inject(method = "apply", at = @At("TAIL"))
    private void justifylasers$reloadModels(CallbackInfo ci) {
        SchematicIcons.clear(); TabletGuide.clear(); PrintTextures.clear();
        ResourceItemMeshes.clear(); GpuGeometryCache.clear(); PortalRenderWorlds.clear();
        // The sound classes are given reload rather than clear, unlike the caches listed above
        // them.
        TurretChorusSound.reload(); TurretVoiceSound.reload();
        ChamberTimerSound.reload();
        MoverSound.reload();
        DissolveRenderer.clear();
        EffectProgram.clear();
        LaserDepthMerger.clear();
    }
}
