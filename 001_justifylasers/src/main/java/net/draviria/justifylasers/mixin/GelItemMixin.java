/*
 * Runs the gel finishing step at the end of each item entity tick, after the tick has moved the
 * item and applied friction, so gel acts on the velocity that remains.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.gel.GelMotion;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class GelItemMixin {
    @Inject(method = "tick", at = @At("RETURN"))
    private void justifylasers$afterItemFriction(CallbackInfo ci) {
        GelMotion.finish((ItemEntity) (Object) this);
    }
}
