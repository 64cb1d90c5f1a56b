/*
 * Gives new levels made by a ChamberGenerator a fixed spawn point, instead of letting the server
 * search for one.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.world.ChamberGenerator;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
abstract class ChamberSpawnMixin {
	@Inject(method = "setInitialSpawn", at = @At("HEAD"), cancellable = true)
	private static void chamberSpawn(
			ServerLevel world,
			ServerLevelData properties,
			boolean showBonusChest,
			boolean debug,
			LevelLoadListener progressListener,
			CallbackInfo callback) {
		if (world.getChunkSource().getGenerator() instanceof ChamberGenerator) {
			// Spawn is set at block (0, 64, 0) with both angles 0. ChamberPlayerSpawnMixin looks
			// for this exact position to skip its adjustment.
			properties.setSpawn(LevelData.RespawnData.of(
					world.dimension(),
					new BlockPos(0, 64, 0),
					0,
					0
			));
			// Cancelling skips the rest of setInitialSpawn for chamber levels, including the
			// bonus-chest option.
			callback.cancel();
		}
	}
}
