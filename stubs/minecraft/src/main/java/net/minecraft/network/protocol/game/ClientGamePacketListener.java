// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: only the members the program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/** The client side of play packets. */
public interface ClientGamePacketListener {
    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);

    void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    /**
     * Minecraft declares handleCustomPayload on its common client listener, which this play
     * listener extends; this stub declares it here directly.
     */
    void handleCustomPayload(ClientboundCustomPayloadPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerSetData(ClientboundContainerSetDataPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handleLogin(ClientboundLoginPacket packet);

    void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);

    void handleSetChunkCacheCenter(ClientboundSetChunkCacheCenterPacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);

    void handleSetEquipment(ClientboundSetEquipmentPacket packet);

    void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet);
}
