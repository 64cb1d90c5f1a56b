// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: only what the stand-in's client needs.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** An entity a client starts to see: its type, ids, position, rotation and motion. */
public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, double x, double y, double z, float yRot,
        float xRot, Vec3 movement) implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.getId(), entity.getUUID(), entity.getType(), entity.getX(), entity.getY(), entity.getZ(),
            entity.getYRot(), entity.getXRot(), entity.getDeltaMovement());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }
}
