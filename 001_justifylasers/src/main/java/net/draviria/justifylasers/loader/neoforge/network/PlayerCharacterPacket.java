/*
 * Carries a requested character index as one byte and applies it to a player only when portals are
 * enabled, the player supports a character, and the index is already valid.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.character.PlayerCharacter;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public record PlayerCharacterPacket(int character) {
    public static final Identifier ID = JustifyLasers.id("player_character");
    /**
     * Reading unsigned gives 0 to 255, and apply ignores any value that PlayerCharacter.valid
     * would change.
     */
    public PlayerCharacterPacket(FriendlyByteBuf b) { this(b.readUnsignedByte()); }
    public void write(FriendlyByteBuf b) { b.writeByte(character); }
    public void apply(Player player) { if (JustifyApi.portals() && player instanceof PlayerCharacter model && character == PlayerCharacter.valid(character)) model.justifyCharacter(character); }
}
