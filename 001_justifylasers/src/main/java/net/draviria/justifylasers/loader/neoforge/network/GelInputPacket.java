/*
 * Carries one jump flag, sent as a single boolean; apply passes it with the receiving player to
 * GelMotion.input.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.gel.GelMotion;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public record GelInputPacket(boolean jumping) {
    public static final Identifier ID = JustifyLasers.id("gel_input");

    /**
     * Must read in the order write emits, which here is just the one boolean.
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
