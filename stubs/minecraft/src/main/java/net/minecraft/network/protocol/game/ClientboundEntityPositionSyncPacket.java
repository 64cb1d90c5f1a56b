// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket: only what the stand-in's client needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;

/** An entity's position and rotation, by the entity's id. */
public record ClientboundEntityPositionSyncPacket(int id, PositionMoveRotation values, boolean onGround)
        implements Packet<ClientGamePacketListener> {
    public static ClientboundEntityPositionSyncPacket of(Entity entity) {
        return new ClientboundEntityPositionSyncPacket(entity.getId(), PositionMoveRotation.of(entity), entity.onGround());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleEntityPositionSync(this);
    }
}
