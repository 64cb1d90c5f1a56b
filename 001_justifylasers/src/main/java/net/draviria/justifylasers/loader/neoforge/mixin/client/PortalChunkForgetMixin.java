/*
 * Intercepts the server's forget-chunk packet. On the client main thread, with a level present,
 * the chunk cache is asked to retain the chunk; if it does, the original handler is skipped, so
 * the chunk and its lighting stay. In every other case the original handler runs.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.draviria.justifylasers.loader.neoforge.client.RemoteRailChunks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ClientPacketListener.class)
abstract class PortalChunkForgetMixin {
   @Shadow private ClientLevel level;

   @WrapMethod(method = "handleForgetLevelChunk")
   private void justifylasers$keepRemoteLighting(ClientboundForgetLevelChunkPacket packet, Operation<Void> original) {
      // Retention is only attempted on the client main thread; calls from any other thread go
      // straight to the original handler.
      if (Minecraft.getInstance().isSameThread() && level != null
            && ((RemoteRailChunks) level.getChunkSource()).justifyRetainIfNeeded(packet.pos())) return;
      original.call(packet);
   }
}
