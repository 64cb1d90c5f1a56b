/*
 * Lets extra per-entity render data take over or add to any entity's rendering. After the
 * dispatcher extracts a render state, EntityVisuals.surfaces receives the entity, that state and
 * the partial tick. When the state is later submitted, the data found for it decides what draws
 * instead of, or alongside, the entity's normal renderer.
 */
package net.draviria.justifylasers.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.client.render.EntityVisuals;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class PortalEntityRenderMixin {
    /**
     * Runs at RETURN, so the hook receives the state vanilla built and is about to return.
     */
    @Inject(method = "extractEntity", at = @At("RETURN"))
    private void justifylasers$extractSurfaces(Entity entity, float delta,
            CallbackInfoReturnable<EntityRenderState> result) {
        EntityVisuals.surfaces(entity, result.getReturnValue(), delta);
    }

    /**
     * A clipped submitter replaces the renderer's own submit entirely; with no data or no clipped
     * part, vanilla submits as usual. A coating, when present, is submitted afterwards in either
     * case, in addition to whichever body was drawn.
     */
    @Redirect(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;submit(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V"))
    private void justifylasers$submitSurfaces(EntityRenderer renderer, EntityRenderState state, PoseStack pose,
            SubmitNodeCollector nodes, CameraRenderState camera) {
        EntityVisuals.Data data = EntityVisuals.get(state);
        if (data == null || data.clipped == null) renderer.submit(state, pose, nodes, camera);
        else data.clipped.submit(pose, nodes);
        if (data != null && data.coating != null) data.coating.submit(pose, nodes);
    }
}
