// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSystemChatPacket: only the members the stand-in path calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A message from the server to the player: into the chat, or (overlay) over the hotbar. */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSystemChat(this);
    }
}
