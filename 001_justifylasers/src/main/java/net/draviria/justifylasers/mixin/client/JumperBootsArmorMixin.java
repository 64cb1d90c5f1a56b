/*
 * Intercepts each armor-piece render. For the feet slot holding jumper boots, it captures geometry
 * from JumperBootsRenderer against the parent humanoid model, submits it under the caller's pose,
 * and cancels vanilla's piece. Every other case falls through to vanilla rendering.
 */
package net.draviria.justifylasers.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.client.render.JumperBootsRenderer;
import net.draviria.justifylasers.client.render.ModelDrawSource;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws equipped jumper boots with their own model instead of the vanilla armor piece. */
@Mixin(HumanoidArmorLayer.class)
public abstract class JumperBootsArmorMixin {
  @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
  private void justifylasers$drawJumperBoots(PoseStack pose, SubmitNodeCollector collector,
      ItemStack stack, EquipmentSlot slot, int light, HumanoidRenderState state,
      CallbackInfo ci) {
    // If JUMPER_BOOTS is null, no stack can match, so vanilla rendering proceeds.
    if (slot != EquipmentSlot.FEET || ModPortals.JUMPER_BOOTS == null
        || !stack.is(ModPortals.JUMPER_BOOTS))
      return;
    EntityModel<?> model = ((RenderLayer) (Object) this).getParentModel();
    // Parent models that are not humanoid return before cancelling, so vanilla still draws the
    // piece for them.
    if (!(model instanceof HumanoidModel<?> body)) return;
    // The renderer draws into a fresh PoseStack, so the geometry is built in model space and the
    // real transform is applied only when it is submitted.
    ModelDrawSource.Snapshot geometry = ModelDrawSource.capture(out -> {
      // hasFoil passes the stack's enchantment-glint flag to the renderer.
      JumperBootsRenderer.render(new PoseStack(), out, light, body, stack.hasFoil());
    });
    geometry.submit(pose, collector);
    // Cancelled only after submission, so vanilla's boots never draw over the custom model.
    ci.cancel();
  }
}
