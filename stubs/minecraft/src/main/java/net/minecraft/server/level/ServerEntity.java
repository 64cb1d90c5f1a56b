// Stand-in for Minecraft's net.minecraft.server.level.ServerEntity: only the members the program calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Tracks one entity for the players that see it: pairing sends them its state, and sendChanges
 * (once per level tick) sends what changed since.
 */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final Set<ServerPlayer> seenBy = new HashSet<>();
    private final Synchronizer synchronizer = new Synchronizer() {
        @Override
        public void sendToTrackingPlayers(Packet<?> packet) {
            for (ServerPlayer player : seenBy) player.connection.send(packet);
        }

        @Override
        public void sendToTrackingPlayersAndSelf(Packet<?> packet) {
            sendToTrackingPlayers(packet);
            if (entity instanceof ServerPlayer self && self.connection != null) self.connection.send(packet);
        }
    };

    public ServerEntity(ServerLevel level, Entity entity) {
        this.level = level;
        this.entity = entity;
    }

    /** Pairs every other player of the entity's level and unpairs the players that left it. */
    public void updatePlayers() {
        seenBy.removeIf(player -> player.level() != level || player.isRemoved());
        for (ServerPlayer player : level.players()) {
            if (player != entity && seenBy.add(player)) addPairing(player);
        }
    }

    public void sendChanges() {
        sendDirtyEntityData();
    }

    /** There is no client copy of the values to update, so the changed values are only taken. */
    private void sendDirtyEntityData() {
        entity.getEntityData().packDirty();
    }

    public void addPairing(ServerPlayer player) {
    }

    public interface Synchronizer {
        void sendToTrackingPlayers(Packet<?> packet);

        void sendToTrackingPlayersAndSelf(Packet<?> packet);
    }
}
