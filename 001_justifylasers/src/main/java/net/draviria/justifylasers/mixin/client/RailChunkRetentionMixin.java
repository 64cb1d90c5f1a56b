/*
 * Wraps the client level's chunk unload so that the chunk source can veto it.
 */
package net.draviria.justifylasers.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.draviria.justifylasers.client.RemoteRailChunks;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Skips unloading a chunk while the chunk source asks to retain it.
 */
@Mixin(ClientLevel.class)
abstract class RailChunkRetentionMixin {
	@WrapMethod(method = "unload")
	private void keepController(LevelChunk chunk, Operation<Void> original) {
		ClientLevel world = (ClientLevel) (Object) this;
		// The cast requires the level's chunk source to implement RemoteRailChunks. When
		// justifyRetainOnUnload returns true, the original unload is never called and the chunk
		// stays loaded.
		if (((RemoteRailChunks) world.getChunkSource()).justifyRetainOnUnload(chunk)) return;
		original.call(chunk);
	}
}
