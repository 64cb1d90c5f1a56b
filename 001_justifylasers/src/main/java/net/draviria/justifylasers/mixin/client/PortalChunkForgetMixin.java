/*
 * Lets the chunk cache keep a chunk that the server tells the client to forget. On the client
 * thread with a level present, the packet is dropped when the chunk source (which implements
 * RemoteRailChunks) reports that it retains the chunk; in every other case the vanilla handler
 * runs.
 */
package net.draviria.justifylasers.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.draviria.justifylasers.client.RemoteRailChunks;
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
    private void justifylasers$keepRemoteLighting(
            ClientboundForgetLevelChunkPacket packet, Operation<Void> original) {
        // Off-thread calls go straight to the original handler, so retention is decided only on
        // the client thread.
        if (Minecraft.getInstance().isSameThread() && level != null && ((RemoteRailChunks) level.getChunkSource())
                .justifyRetainIfNeeded(packet.pos())) return;
        original.call(packet);
    }
}
