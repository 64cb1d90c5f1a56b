/*
 * Carries one character number and applies it to a player. On the wire it is a single byte: write
 * keeps only the low eight bits of the int, and the buffer constructor reads it back unsigned, so
 * only values 0 to 255 survive the trip unchanged.
 */
package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.character.PlayerCharacter;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/** Client request to switch to a character; applied only if the character is valid. */
public record PlayerCharacterPacket(int character) {
    public static final Identifier ID = JustifyLasers.id("player_character");

    public PlayerCharacterPacket(FriendlyByteBuf b) { this(b.readUnsignedByte()); }

    public void write(FriendlyByteBuf b) { b.writeByte(character); }

    public void apply(Player player) {
        // All three checks must pass: JustifyApi.portals() must return true, the player must
        // implement PlayerCharacter, and valid must return the number unchanged. Otherwise nothing
        // happens and no error is reported.
        if (JustifyApi.portals() && player instanceof PlayerCharacter model
                && character == PlayerCharacter.valid(character)) {
            model.justifyCharacter(character);
        }
    }
}
