/*
 * Whenever BlockEntity.setChanged() returns, hands that block entity to
 * TemporalBuilding.configured, covering any change a block entity reports through that method.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.portal.TemporalBuilding;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports block-entity changes to temporal building. */
@Mixin(BlockEntity.class)
abstract class TemporalBlockConfigMixin {
    @Inject(method = "setChanged()V", at = @At("RETURN"))
    private void configured(CallbackInfo callback) {
        // No filter is applied here, so every block entity type and every level reaches
        // configured.
        TemporalBuilding.configured((BlockEntity)(Object)this);
    }
}
