/*
 * Wraps the held-item render in a living entity's hand layer with context naming the holding
 * entity and the hand. The vanilla renderItem call is replaced by the same call run inside
 * TagGunRenderer.withEntity for tag gun items, or PortalGunRenderer.withEntity for every other
 * stack.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.client.render.PortalGunRenderer;
import net.draviria.justifylasers.loader.forge.client.render.TagGunRenderer;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ItemInHandLayer.class)
public abstract class PortalHeldFeatureMixin {
	@Redirect(method = "renderArmWithItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
	private void justifylasers$portalOwner(final ItemInHandRenderer renderer, final LivingEntity entity,
			final ItemStack stack, final ItemDisplayContext mode, final boolean left,
			final PoseStack matrices, final MultiBufferSource consumers, final int light) {
		// The layer passes the rendered arm, not the hand, so the arm that matches the entity's
		// main arm is the main hand. Example: a left-handed entity drawn on the left arm gives
		// MAIN_HAND, and on the right arm gives OFF_HAND.
		final var hand = (left ? HumanoidArm.LEFT : HumanoidArm.RIGHT) == entity.getMainArm()
				? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
		// The original render arguments pass through unchanged inside either wrapper.
		if (stack.getItem() instanceof TagGunItem)
			TagGunRenderer.withEntity(entity, hand, () -> renderer.renderItem(entity, stack, mode, left, matrices, consumers, light));
		else PortalGunRenderer.withEntity(entity, hand, () -> renderer.renderItem(entity, stack, mode, left, matrices, consumers, light));
	}
}
