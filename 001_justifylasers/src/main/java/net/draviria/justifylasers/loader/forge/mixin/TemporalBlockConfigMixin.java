/*
 * Notifies TemporalBuilding each time any block entity is marked changed.
 */
package net.draviria.justifylasers.loader.forge.mixin;

import net.draviria.justifylasers.loader.forge.portal.TemporalBuilding;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports every block-entity change to temporal building once setChanged completes.
 */
@Mixin(BlockEntity.class)
abstract class TemporalBlockConfigMixin {
	@Inject(method = "setChanged()V", at = @At("RETURN"))
	private void configured(CallbackInfo ci) {
		// Runs at RETURN, after setChanged's own work, for every block-entity type and on
		// whichever side calls setChanged.
		TemporalBuilding.configured((BlockEntity) (Object) this);
	}
}
