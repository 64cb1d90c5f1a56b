/*
 * Stops a player from breaking laser emitters, industrial machines or laser components they cannot
 * access. The check runs at the start of destroyBlock, before anything is broken.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.block.entity.IndustrialMachineBlockEntity;
import net.draviria.justifylasers.block.entity.LaserComponentBlockEntity;
import net.draviria.justifylasers.block.entity.LaserEmitterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class EmitterSecurityMixin {
	@Shadow
	@Final
	protected ServerPlayer player;

	@Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
	private void protectPrivateEmitter(BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
		// The three checks are separate, and any one that fails makes destroyBlock return false.
		// With a cancellable callback, setting the return value skips vanilla's breaking and
		// reports that no block was destroyed.
		if (this.player.level().getBlockEntity(pos) instanceof LaserEmitterBlockEntity emitter
				&& !emitter.canAccess(this.player)) {
			callback.setReturnValue(false);
		}
		if (this.player.level().getBlockEntity(pos) instanceof IndustrialMachineBlockEntity machine
				&& !machine.canAccess(this.player)) {
			callback.setReturnValue(false);
		}
		if (this.player.level().getBlockEntity(pos) instanceof LaserComponentBlockEntity component
				&& !component.canAccess(this.player)) {
			callback.setReturnValue(false);
		}
	}
}
