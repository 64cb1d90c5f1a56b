/*
 * Replaces two calls inside LivingEntityRenderer's draw: the model's body draw and each layer's
 * render. For entities PlayerCharacterRenderer reports active, the body comes from its body method
 * and the held-item layer is replaced by its hands method. The elytra layer still renders
 * normally, and every other layer draws nothing. Entities that are inactive or not living render
 * unchanged.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.loader.forge.client.render.PlayerCharacterRenderer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

/** Lets active player characters draw their own body and held items; other layers except the elytra are skipped. */
@Mixin(LivingEntityRenderer.class)
abstract class PlayerCharacterRenderMixin {

    private void characterBody(EntityModel model, PoseStack matrices, VertexConsumer out,
                               int light, int overlay, int color,
                               LivingEntity entity, float yaw, float delta,
                               PoseStack root, MultiBufferSource consumers, int packedLight) {
        // The active path ignores the prepared vertex consumer and color argument;
        // PlayerCharacterRenderer.body draws straight into the buffer source.
        if (PlayerCharacterRenderer.active(entity)) PlayerCharacterRenderer.body(entity, delta, matrices, consumers, light, overlay);
        else model.renderToBuffer(matrices, out, light, overlay, color);
    }

    private void characterFeatures(RenderLayer feature, PoseStack matrices, MultiBufferSource consumers,
                                   int light, Entity entity, float limb, float amount,
                                   float delta, float age, float headYaw, float pitch) {
        // Non-living entities can never count as active, so they always take the unchanged path.
        if (entity instanceof LivingEntity living && PlayerCharacterRenderer.active(living)) {
            if (feature instanceof ItemInHandLayer) PlayerCharacterRenderer.hands(living, delta, matrices, consumers, light);
            else if (feature instanceof ElytraLayer) feature.render(matrices, consumers, light, entity, limb, amount, delta, age, headYaw, pitch);
        } else {
            feature.render(matrices, consumers, light, entity, limb, amount, delta, age, headYaw, pitch);
        }
    }
}
