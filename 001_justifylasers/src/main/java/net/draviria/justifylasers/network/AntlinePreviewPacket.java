/*
 * Moves a dimension identifier and an optional block position through a byte buffer to a handler
 * that can be swapped out; deliver passes the record to whichever receiver is installed.
 */
package net.draviria.justifylasers.network;

import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record AntlinePreviewPacket(Identifier dimension, BlockPos anchor) {
    public static final Identifier ID = JustifyLasers.id("antline_preview");
    public static Consumer<AntlinePreviewPacket> receiver = p -> {};

    public AntlinePreviewPacket(FriendlyByteBuf b) {
        this(b.readIdentifier(), b.readBoolean() ? b.readBlockPos() : null);
    }

    public void write(FriendlyByteBuf b) {
        b.writeIdentifier(dimension);
        // A boolean flag comes before the position so that a null anchor survives the trip: false
        // is written alone and read back as null.
        b.writeBoolean(anchor != null);
        if (anchor != null) b.writeBlockPos(anchor);
    }

    public void deliver() { receiver.accept(this); }
}
