/*
 * Keeps a spawn point at exactly (0, 64, 0) unchanged in levels made by a ChamberGenerator.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.world.ChamberGenerator;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
abstract class ChamberPlayerSpawnMixin {
	@Inject(method = "adjustSpawnLocation", at = @At("HEAD"), cancellable = true)
	private void chamberSpawn(ServerLevel world, BlockPos spawn, CallbackInfoReturnable<BlockPos> callback) {
		if (world.getChunkSource().getGenerator() instanceof ChamberGenerator
				&& spawn.getX() == 0
				&& spawn.getZ() == 0
				&& spawn.getY() == 64) {
			// Returning the given position at HEAD skips the method's own adjustment. Any other
			// position, or any other generator, goes through the normal path.
			callback.setReturnValue(spawn);
		}
	}
}
