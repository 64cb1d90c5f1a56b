/*
 * Carries a player's entity id, UUID and character index so the receiving side can set that
 * player's character. Every construction passes the character through PlayerCharacter.valid,
 * decoding included. deliver hands instances to a replaceable static receiver, and apply updates
 * only an entity whose id and UUID both match.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.character.PlayerCharacter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public record PlayerCharacterStatePayload(int entityId, UUID uuid, int character) implements CustomPacketPayload {
    public static final Type<PlayerCharacterStatePayload> ID = new Type<>(JustifyLasers.id("player_character_state"));
    /**
     * Wire order is a VarInt id, a 16-byte UUID, then one byte for the character, which is read
     * back unsigned.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCharacterStatePayload> CODEC = StreamCodec.ofMember((value, buffer) -> { buffer.writeVarInt(value.entityId); buffer.writeUUID(value.uuid); buffer.writeByte(value.character); }, buffer -> new PlayerCharacterStatePayload(buffer.readVarInt(), buffer.readUUID(), buffer.readUnsignedByte()));
    public PlayerCharacterStatePayload { character = PlayerCharacter.valid(character); Objects.requireNonNull(uuid); }
    /**
     * Casts the player to PlayerCharacter, so this only works for players that implement it.
     */
    public PlayerCharacterStatePayload(Player player) { this(player.getId(), player.getUUID(), ((PlayerCharacter)player).justifyCharacter()); }
    public void apply(Entity entity) { if (entity instanceof PlayerCharacter model && entity.getId() == entityId && entity.getUUID().equals(uuid)) model.justifyCharacter(character); }

    /**
     * Defaults to a no-op, so deliver drops payloads until a handler is assigned here.
     */
    public static Consumer<PlayerCharacterStatePayload> receiver = packet -> {};

    public void deliver() { receiver.accept(this); }
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
