/*
 * Lets extra per-entity render data replace how living entities draw. After vanilla fills a living
 * entity's render state, EntityVisuals.character receives the entity, that state and the partial
 * tick. Later, while the same renderer submits the state, the main model submit and each feature
 * layer submit look up EntityVisuals data for the state and choose between the vanilla call and
 * the data's own submitters. The extract hook has to run before submit for any data to exist, and
 * a state with no data, or with data whose body is null, renders exactly as vanilla.
 */
package net.draviria.justifylasers.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.client.render.EntityVisuals;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.WingsLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
abstract class PlayerCharacterRenderMixin {
    /**
     * Runs at RETURN, after vanilla has finished filling the state for this frame's partial tick,
     * so the hook always sees the completed state.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("RETURN"))
    private void justifylasers$extractCharacter(
            LivingEntity entity, LivingEntityRenderState state, float delta, CallbackInfo ci) {
        EntityVisuals.character(entity, state, delta);
    }

    /**
     * Replaces only the main body model call inside submit. With a body present, the vanilla
     * submitModel call is skipped and its light, overlay, color, sprite, outline and crumbling
     * arguments go unused; only the pose and collector reach data.body.
     */
    @Redirect(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IIILnet/minecraft/client/renderer/texture/TextureAtlasSprite;ILnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;)V"))
    private void justifylasers$characterBody(SubmitNodeCollector nodes, Model model, Object state,
            PoseStack pose, RenderType layer, int light, int overlay, int color, TextureAtlasSprite sprite,
            int outline, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        EntityVisuals.Data data = EntityVisuals.get((EntityRenderState) state);
        if (data == null || data.body == null) {
            nodes.submitModel(model, state, pose, layer, light, overlay, color, sprite, outline, crumbling);
        } else {
            data.body.submit(pose, nodes);
        }
    }

    /**
     * Wraps every feature layer submit. With a body present, the in-hand item layer is replaced by
     * data.hands, the wings layer still draws through its own submit, and every other layer is
     * skipped for that state.
     */
    @Redirect(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/layers/RenderLayer;submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/EntityRenderState;FF)V"))
    private void justifylasers$characterFeatures(RenderLayer feature, PoseStack pose,
            SubmitNodeCollector nodes, int light, EntityRenderState state, float yaw, float pitch) {
        EntityVisuals.Data data = EntityVisuals.get(state);
        if (data != null && data.body != null) {
            if (feature instanceof ItemInHandLayer<?, ?>) data.hands.submit(pose, nodes);
            else if (feature instanceof WingsLayer<?, ?>) {
                feature.submit(pose, nodes, light, state, yaw, pitch);
            }
            // Returning here keeps the vanilla call below from drawing the layer a second time, or
            // from drawing layers meant to be skipped.
            return;
        }
        feature.submit(pose, nodes, light, state, yaw, pitch);
    }
}
