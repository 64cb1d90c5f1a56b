/*
 * Carries one body-model number and applies it to the player only when portals are enabled and the
 * value passes the character check.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.character.PlayerCharacter;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** Public body-model intent. No command, UUID, path, capability name, or container ever crosses the wire. */
public record PlayerCharacterPacket(int character) {
    public static final ResourceLocation ID = JustifyLasers.id("player_character");
    /**
     * readUnsignedByte yields 0 to 255 and write keeps only the low eight bits, so 300 arrives as
     * 44.
     */
    public PlayerCharacterPacket(FriendlyByteBuf b) { this(b.readUnsignedByte()); }
    public void write(FriendlyByteBuf b) { b.writeByte(character); }
    public void apply(Player player) {
        // The value is accepted only if PlayerCharacter.valid returns it unchanged. Any other
        // result drops the request silently.
        if (!JustifyApi.portals() || !(player instanceof PlayerCharacter model)
                || character != PlayerCharacter.valid(character)) return;
        model.justifyCharacter(character);
    }
}
