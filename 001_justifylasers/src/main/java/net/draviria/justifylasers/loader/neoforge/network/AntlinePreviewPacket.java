/*
 * Carries a dimension and an optional block anchor. A null anchor is sent as a false flag with no
 * position after it, and deliver passes a received packet to the static receiver.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record AntlinePreviewPacket(Identifier dimension, BlockPos anchor) {
    public static final Identifier ID = JustifyLasers.id("antline_preview");

    /**
     * Starts as a no-op, so deliver does nothing until something assigns a handler.
     */
    public static Consumer<AntlinePreviewPacket> receiver = packet -> {};

    public void deliver() {
        receiver.accept(this);
    }

    public AntlinePreviewPacket(FriendlyByteBuf buffer) {
        // Mirrors write: the boolean says whether a BlockPos follows, and when it is false anchor
        // stays null.
        this(buffer.readIdentifier(), buffer.readBoolean() ? buffer.readBlockPos() : null);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeIdentifier(this.dimension);
        buffer.writeBoolean(this.anchor != null);
        if (this.anchor != null) {
            buffer.writeBlockPos(this.anchor);
        }
    }
}
