// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: only the members the program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/** The client side of play packets. */
public interface ClientGamePacketListener {
    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);

    void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleCustomPayload(ClientboundCustomPayloadPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);
}
