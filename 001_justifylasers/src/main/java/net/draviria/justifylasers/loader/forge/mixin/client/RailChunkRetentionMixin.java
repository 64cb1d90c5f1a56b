/*
 * Stops the client level from unloading a chunk that portal tracking still wants from the player's
 * eye position, and hands it to the chunk cache's retention map instead.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.RemoteRailChunks;
import net.draviria.justifylasers.loader.forge.portal.PortalChunkTracking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
abstract class RailChunkRetentionMixin {
	@Inject(method = "unload(Lnet/minecraft/world/level/chunk/LevelChunk;)V",
			at = @At("HEAD"), cancellable = true)
	private void keepController(final LevelChunk chunk, final CallbackInfo ci) {
		final var world = (ClientLevel) (Object) this;
		final var player = Minecraft.getInstance().player;
		// Chunks that are not wanted, and any chunk when there is no player, unload normally. The
		// cast relies on the chunk source implementing RemoteRailChunks, as PortalChunkCacheMixin
		// does for ClientChunkCache.
		if (player != null && PortalChunkTracking.wanted(world, player.getEyePosition())
				.contains(chunk.getPos().toLong())) {
			((RemoteRailChunks) world.getChunkSource()).justifyRetainRail(chunk);
			ci.cancel();
		}
	}
}
