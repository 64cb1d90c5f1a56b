// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerGamePacketListener: only the members the program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

/** The server side of play packets. */
public interface ServerGamePacketListener {
    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handleAnimate(ServerboundSwingPacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);

    /**
     * This stub declares the method directly; in Minecraft it comes from the common server
     * listener interface that ServerGamePacketListener extends.
     */
    void handleCustomPayload(ServerboundCustomPayloadPacket packet);

    void handleInteract(ServerboundInteractPacket packet);

    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);

    void handlePlayerAction(ServerboundPlayerActionPacket packet);

    void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet);

    void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet);

    void handleUseItemOn(ServerboundUseItemOnPacket packet);

    void handleUseItem(ServerboundUseItemPacket packet);

    void handlePlayerCommand(ServerboundPlayerCommandPacket packet);
}
