/*
 * Wraps the client level's chunk unload so the chunk cache can veto it: when the cache chooses to
 * retain the chunk, the original unload is skipped and the chunk stays loaded.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.draviria.justifylasers.loader.neoforge.client.RemoteRailChunks;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Skips unloading chunks that the chunk cache decides to retain.
 */
@Mixin(ClientLevel.class)
abstract class RailChunkRetentionMixin {
   @WrapMethod(method = "unload")
   private void keepController(LevelChunk chunk, Operation<Void> original) {
      ClientLevel world = (ClientLevel) (Object) this;
      // The chunk source is cast to the retention interface that the chunk cache mixin adds.
      if (((RemoteRailChunks) world.getChunkSource()).justifyRetainOnUnload(chunk)) return;
      original.call(chunk);
   }
}
