/*
 * Intercepts the held-item render call inside class_989's method_4192 and re-issues it within a
 * renderer scope that also receives the holding entity and hand. TagGunItem stacks use
 * TagGunRenderer's scope, and all other stacks, including non-gun items, use PortalGunRenderer's.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.render.PortalGunRenderer;
import net.draviria.justifylasers.client.render.TagGunRenderer;
import net.draviria.justifylasers.item.TagGunItem;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_759;
import net.minecraft.class_811;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Environment(EnvType.CLIENT)
@Mixin(class_989.class)
public abstract class PortalHeldFeatureMixin {
    /**
     * Because this is a Redirect, the original method_3233 call is replaced; it happens only if
     * the callback passed below is invoked.
     */
    @Redirect(
            method = "method_4192",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_759;method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V"
            )
    )
    private void justifylasers$portalOwner(
            final class_759 renderer,
            final class_1309 entity,
            final class_1799 stack,
            final class_811 mode,
            final boolean left,
            final class_4587 matrices,
            final class_4597 consumers,
            final int light
    ) {
        // The left flag picks an arm value and compares it with the entity's method_6068 result:
        // for example, left true with method_6068 returning field_6182 yields field_5808, and any
        // mismatch yields field_5810.
        final class_1268 hand = (left ? class_1306.field_6182 : class_1306.field_6183) == entity.method_6068()
                ? class_1268.field_5808 : class_1268.field_5810;

        if (stack.method_7909() instanceof TagGunItem) {
            // Every argument is captured unchanged in the lambda, so the deferred call matches the
            // redirected one exactly.
            TagGunRenderer.withEntity(entity, hand,
                    () -> renderer.method_3233(entity, stack, mode, left, matrices, consumers, light));
        } else {
            PortalGunRenderer.withEntity(entity, hand,
                    () -> renderer.method_3233(entity, stack, mode, left, matrices, consumers, light));
        }
    }
}
