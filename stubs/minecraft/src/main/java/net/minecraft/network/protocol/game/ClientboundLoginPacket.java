// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLoginPacket: only what the stand-in's client needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Joining the game: the player's entity id on the server and the dimension it is in. */
public record ClientboundLoginPacket(int playerId, ResourceKey<Level> dimension) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLogin(this);
    }
}
