package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.portal.PortalCarry;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Freezes a dropped item's age while it is being carried, so it does not
 * despawn in the meantime.
 */
@Mixin(ItemEntity.class)
public abstract class PortalCarriedItemMixin {
    @Shadow private int age;

    @Inject(method = "tick", at = @At("HEAD"))
    private void justifylasers$freezeHeldAge(CallbackInfo ci) {
        var self = (ItemEntity)(Object)this;
        // Decrementing at HEAD cancels the increment that tick makes later, so age holds steady
        // while held; negative ages are left alone.
        if (this.age >= 0 && PortalCarry.isHeld(self)) this.age--;
    }
}
