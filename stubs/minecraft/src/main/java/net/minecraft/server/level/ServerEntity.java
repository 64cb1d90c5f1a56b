// Stand-in for Minecraft's net.minecraft.server.level.ServerEntity: only the members the program calls.
package net.minecraft.server.level;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks one entity for the players that see it: those within its type's tracking range (at most the view distance)
 * whose view holds its chunk. Pairing sends a player the entity, its synched values and, for a living entity, what it
 * holds and wears; unpairing removes it from that player's client, and sendChanges (once per level tick) sends what
 * changed since: every update interval (or when the entity asks to be synced) its position and rotation, its motion
 * and its changed values, and at once the motion of an entity that was hit (to the entity itself too, when it is a
 * player) and the held and worn items that changed.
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
    private int tickCount;
    private Vec3 sentPosition;
    private float sentYRot;
    private float sentXRot;
    private boolean sentOnGround;
    private Vec3 sentMovement;
    private final Map<EquipmentSlot, ItemStack> sentEquipment;

    public ServerEntity(ServerLevel level, Entity entity) {
        this.level = level;
        this.entity = entity;
        this.sentPosition = entity.position();
        this.sentYRot = entity.getYRot();
        this.sentXRot = entity.getXRot();
        this.sentOnGround = entity.onGround();
        this.sentMovement = entity.getDeltaMovement();
        this.sentEquipment = equipment();
    }

    /** Pairs the players of the entity's level that now see it and unpairs those that no longer do. */
    public void updatePlayers() {
        seenBy.removeIf(player -> player.level() != level || player.isRemoved());
        for (ServerPlayer player : level.players()) {
            if (player == entity || player.connection == null) continue;
            if (sees(player)) {
                if (seenBy.add(player)) addPairing(player);
            } else if (seenBy.remove(player)) {
                removePairing(player);
            }
        }
    }

    private boolean sees(ServerPlayer player) {
        ChunkTrackingView view = player.getChunkTrackingView();
        double range = Math.min(entity.getType().clientTrackingRange(), view.viewDistance()) * 16.0;
        double dx = player.getX() - entity.getX();
        double dz = player.getZ() - entity.getZ();
        return dx * dx + dz * dz <= range * range && view.contains(entity.chunkPosition());
    }

    /** The entity is gone: the players that saw it drop it. */
    public void removed() {
        for (ServerPlayer player : seenBy) removePairing(player);
        seenBy.clear();
    }

    public void sendChanges() {
        if (tickCount % entity.getType().updateInterval() == 0 || entity.needsSync || entity.getEntityData().isDirty()) {
            if (!entity.position().equals(sentPosition) || entity.getYRot() != sentYRot || entity.getXRot() != sentXRot
                    || entity.onGround() != sentOnGround) {
                synchronizer.sendToTrackingPlayers(ClientboundEntityPositionSyncPacket.of(entity));
                sentPosition = entity.position();
                sentYRot = entity.getYRot();
                sentXRot = entity.getXRot();
                sentOnGround = entity.onGround();
            }
            if (!entity.getDeltaMovement().equals(sentMovement)) {
                synchronizer.sendToTrackingPlayers(new ClientboundSetEntityMotionPacket(entity));
                sentMovement = entity.getDeltaMovement();
            }
            sendDirtyEntityData();
            entity.needsSync = false;
        }
        tickCount++;
        sendEquipmentChanges();
        if (entity.hurtMarked) {
            entity.hurtMarked = false;
            synchronizer.sendToTrackingPlayersAndSelf(new ClientboundSetEntityMotionPacket(entity));
        }
    }

    /** The values changed since they were last sent go to the players that see the entity, and to itself. */
    private void sendDirtyEntityData() {
        List<SynchedEntityData.DataValue<?>> changed = entity.getEntityData().packDirty();
        if (changed != null) synchronizer.sendToTrackingPlayersAndSelf(new ClientboundSetEntityDataPacket(entity.getId(), changed));
    }

    /** The held and worn items that changed since they were last sent go to the players that see the entity. */
    private void sendEquipmentChanges() {
        if (!(entity instanceof LivingEntity living)) return;
        Map<EquipmentSlot, ItemStack> changed = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = living.getItemBySlot(slot);
            if (ItemStack.matches(sentEquipment.get(slot), stack)) continue;
            sentEquipment.put(slot, stack.copy());
            changed.put(slot, stack.copy());
        }
        if (!changed.isEmpty()) synchronizer.sendToTrackingPlayers(new ClientboundSetEquipmentPacket(entity.getId(), changed));
    }

    /** A copy of each item a living entity holds and wears, by slot; nothing for other entities. */
    private Map<EquipmentSlot, ItemStack> equipment() {
        Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
        if (entity instanceof LivingEntity living) {
            for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, living.getItemBySlot(slot).copy());
        }
        return equipment;
    }

    /** The player's client gets the entity, with its values that differ from their defaults and its non-empty equipment. */
    public void addPairing(ServerPlayer player) {
        player.connection.send(new ClientboundAddEntityPacket(entity));
        List<SynchedEntityData.DataValue<?>> values = entity.getEntityData().getNonDefaultValues();
        if (values != null) player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), values));
        Map<EquipmentSlot, ItemStack> equipment = equipment();
        equipment.values().removeIf(ItemStack::isEmpty);
        if (!equipment.isEmpty()) player.connection.send(new ClientboundSetEquipmentPacket(entity.getId(), equipment));
    }

    public void removePairing(ServerPlayer player) {
        player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
    }

    public interface Synchronizer {
        void sendToTrackingPlayers(Packet<?> packet);

        void sendToTrackingPlayersAndSelf(Packet<?> packet);
    }
}
