/*
 * Adds a helper to the held-item render layer that runs the vanilla item render inside a per-item
 * context. Tag gun items go through TagGunRenderer.withEntity, and every other item goes through
 * PortalGunRenderer.withEntity. Each is given the entity, the hand and the render call.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.client.render.PortalGunRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.TagGunRenderer;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemInHandLayer.class)
public abstract class PortalHeldFeatureMixin {
    @SuppressWarnings("ShadowTarget")
    private void justifylasers$portalOwner(ItemInHandRenderer renderer, LivingEntity entity, ItemStack stack, ItemDisplayContext mode, boolean left, PoseStack matrices, MultiBufferSource consumers, int light) {
        // The rendered side is mapped to a hand by comparing it with the entity's main arm: a
        // left-handed entity drawn with left = true gives LEFT == LEFT, so MAIN_HAND, while a
        // right-handed one gives OFF_HAND.
        InteractionHand hand = (left ? HumanoidArm.LEFT : HumanoidArm.RIGHT) == entity.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (stack.getItem() instanceof TagGunItem)
            TagGunRenderer.withEntity(entity, hand, () -> renderer.renderItem(entity, stack, mode, left, matrices, consumers, light));
        else
            PortalGunRenderer.withEntity(entity, hand, () -> renderer.renderItem(entity, stack, mode, left, matrices, consumers, light));
    }
}
