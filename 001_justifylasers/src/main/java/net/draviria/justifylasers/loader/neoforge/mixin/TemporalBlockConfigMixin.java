/*
 * Every time setChanged() returns on any block entity, that block entity is passed to
 * TemporalBuilding.configured.
 */
package net.draviria.justifylasers.loader.neoforge.mixin;

import net.draviria.justifylasers.loader.neoforge.portal.TemporalBuilding;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
abstract class TemporalBlockConfigMixin {
    /**
     * The ()V descriptor selects the no-argument instance overload, not the static setChanged
     * variant that takes a level, position and state.
     */
    @Inject(method = "setChanged()V", at = @At("RETURN"))
    private void configured(CallbackInfo ci) {
        TemporalBuilding.configured((BlockEntity) (Object) this);
    }
}
