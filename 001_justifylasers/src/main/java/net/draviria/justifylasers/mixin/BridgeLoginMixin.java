/*
 * Carries a bridge landing checkpoint for a server player through save and load. On save, the
 * checkpoint from BridgeJoinSupport is written under its own key. On load, the tag is held in a
 * field, and it is given back to BridgeJoinSupport.restore() the first time the player's inventory
 * menu is set up or the player ticks.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.bridge.BridgeJoinSupport;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class BridgeLoginMixin {
	@Unique
	private CompoundTag justifylasers$landing;

	@Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
	private void justifylasers$saveLanding(ValueOutput nbt, CallbackInfo ci) {
		CompoundTag landing = BridgeJoinSupport.checkpoint((ServerPlayer) (Object) this);
		// An empty checkpoint is not written at all, so the key is missing on the next load.
		if (!landing.isEmpty()) {
			nbt.store("JustifyLasersBridgeLanding", CompoundTag.CODEC, landing);
		}
	}

	@Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
	private void justifylasers$readLanding(ValueInput nbt, CallbackInfo ci) {
		justifylasers$landing = nbt.read("JustifyLasersBridgeLanding", CompoundTag.CODEC).orElseGet(CompoundTag::new);
	}

	@Inject(method = {"initInventoryMenu", "tick"}, at = @At("HEAD"))
	private void justifylasers$restoreLanding(CallbackInfo ci) {
		if (justifylasers$landing == null) {
			return;
		}
		// The field is cleared before restore runs, so whichever hook fires first is the only one
		// that restores. Without this, every later tick would restore again.
		CompoundTag landing = justifylasers$landing;
		justifylasers$landing = null;
		BridgeJoinSupport.restore((ServerPlayer) (Object) this, landing);
	}
}
