/*
 * Carries one jump flag from a client, serialized as a single boolean, and hands it to
 * GelMotion.input for the given player when applied.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.gel.GelMotion;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public record GelInputPacket(boolean jumping) {
    public static final ResourceLocation ID = JustifyLasers.id("gel_input");

    /**
     * Reads the one boolean that write puts on the wire.
     */
    public GelInputPacket(FriendlyByteBuf b) {
        this(b.readBoolean());
    }

    public void write(FriendlyByteBuf b) {
        b.writeBoolean(jumping);
    }

    public void apply(Player player) {
        GelMotion.input(player, jumping);
    }
}
