// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket: only what the stand-in's client needs.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.network.protocol.Packet;

/** Entities a client no longer sees, by id. */
public record ClientboundRemoveEntitiesPacket(IntList entityIds) implements Packet<ClientGamePacketListener> {
    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this(new IntArrayList(entityIds));
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRemoveEntities(this);
    }
}
