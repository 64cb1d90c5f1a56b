/*
 * Replaces the feet armor piece with JumperBootsRenderer output when the feet slot holds jumper
 * boots. HEAD hooks on both renderArmorPiece variants feed one helper. The helper draws the boots
 * against the layer's parent humanoid model, then cancels the original call. Any other slot, item
 * or model leaves the vanilla armor path to run unchanged.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.client.render.JumperBootsRenderer;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidArmorLayer.class)
public abstract class JumperBootsArmorMixin {
    // vanilla entity render path
    @Inject(method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;ILnet/minecraft/client/model/HumanoidModel;)V",
            at = @At("HEAD"), cancellable = true)
    private void justifylasers$drawJumperBoots(PoseStack matrices, MultiBufferSource consumers,
                                               LivingEntity entity, EquipmentSlot slot, int light,
                                               HumanoidModel<?> vanilla, CallbackInfo ci) {
        // Forwards to the helper, which decides whether the call is cancelled.
        justifylasers$renderBoots(matrices, consumers, entity, slot, light, ci);
    }

    // NeoForge calls its additional armor overload directly (remap = false),
    // bypassing the vanilla method. Hook both so the boots render either way.
    @Dynamic("NeoForge 1.21.1 calls its additional armor overload directly, bypassing the vanilla method")
    @Inject(method = "renderArmorPiece",
            at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private void justifylasers$drawNeoForgeJumperBoots(PoseStack matrices, MultiBufferSource consumers,
                                                       LivingEntity entity, EquipmentSlot slot, int light,
                                                       HumanoidModel<?> vanilla,
                                                       float limbAngle, float limbDistance, float tickDelta,
                                                       float animationProgress, float headYaw, float headPitch,
                                                       CallbackInfo ci) {
        // The limb and head arguments of this overload are ignored, because the boots take their
        // pose from the parent model.
        justifylasers$renderBoots(matrices, consumers, entity, slot, light, ci);
    }

    /**
     * Cancels only after drawing, so vanilla armor is suppressed exactly when the boots were
     * rendered.
     */
    @Unique
    private void justifylasers$renderBoots(PoseStack matrices, MultiBufferSource consumers,
                                           LivingEntity entity, EquipmentSlot slot, int light,
                                           CallbackInfo ci) {
        ItemStack stack = entity.getItemBySlot(slot);
        // Example: boots in the chest slot, or any other item on the feet, return here and vanilla
        // draws normally. A null JUMPER_BOOTS also returns before stack.is is asked about it.
        if (slot != EquipmentSlot.FEET || ModPortals.JUMPER_BOOTS == null || !stack.is(ModPortals.JUMPER_BOOTS)) return;
        // The parent model supplies the body pose that the boots follow.
        EntityModel<?> context = ((RenderLayer<?, ?>) (Object) this).getParentModel();
        // A non-humanoid parent model returns without cancelling, so vanilla still renders that
        // piece.
        if (!(context instanceof HumanoidModel<?> body)) return;
        // hasFoil carries the enchantment glint state over to the custom boots.
        JumperBootsRenderer.render(matrices, consumers, light, body, stack.hasFoil());
        ci.cancel();
    }
}
