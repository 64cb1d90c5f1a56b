/*
 * Describes which character one player uses, matched by entity id and UUID. A payload is built
 * either from a live player or by decoding a var-int id, a UUID and one unsigned byte. deliver
 * passes it to whatever receiver has been installed, and apply copies the character onto the one
 * entity that matches.
 */
package net.draviria.justifylasers.network;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.character.PlayerCharacter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** State of one player's character, matched by entity id and UUID. */
public record PlayerCharacterStatePayload(int entityId, UUID uuid, int character)
        implements CustomPacketPayload {
    public static final Type<PlayerCharacterStatePayload> ID = new Type<>(
            JustifyLasers.id("player_character_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCharacterStatePayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> {
                buffer.writeVarInt(value.entityId);
                buffer.writeUUID(value.uuid);
                buffer.writeByte(value.character);
            }, buffer -> new PlayerCharacterStatePayload(
                    buffer.readVarInt(), buffer.readUUID(), buffer.readUnsignedByte()));

    /**
     * Starts as a no-op, so deliver discards payloads until other code assigns a handler. It is a
     * shared mutable static field, so the last assignment wins.
     */
    public static Consumer<PlayerCharacterStatePayload> receiver = ignored -> { };

    /**
     * Runs on every construction path, decoding included, so a received byte always passes through
     * valid before apply can use it. A null UUID throws NullPointerException.
     */
    public PlayerCharacterStatePayload {
        character = PlayerCharacter.valid(character);
        Objects.requireNonNull(uuid);
    }

    public PlayerCharacterStatePayload(Player player) {
        // The cast is unconditional, so a Player that does not implement PlayerCharacter throws
        // ClassCastException here.
        this(player.getId(), player.getUUID(), ((PlayerCharacter) player).justifyCharacter());
    }

    public void apply(Entity entity) {
        // Requiring the UUID as well as the numeric id means a matching id alone is not enough to
        // change an entity.
        if (entity instanceof PlayerCharacter model && entity.getId() == entityId
                && entity.getUUID().equals(uuid)) model.justifyCharacter(character);
    }

    public void deliver() { receiver.accept(this); }
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
