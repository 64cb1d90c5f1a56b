// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerGamePacketListener: only the members the program calls.
package net.minecraft.network.protocol.game;

/** The server side of play packets. */
public interface ServerGamePacketListener {
    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handleAnimate(ServerboundSwingPacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);

    void handleInteract(ServerboundInteractPacket packet);

    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);
}
