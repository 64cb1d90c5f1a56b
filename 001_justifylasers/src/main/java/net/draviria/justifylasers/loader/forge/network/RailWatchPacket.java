/*
 * Holds up to 256 chunk keys for one dimension and hands received packets to a replaceable
 * receiver. On the wire the dimension id comes first, then a var-int count, then one long per
 * chunk.
 */
package net.draviria.justifylasers.loader.forge.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** A bounded set of rail-root chunks in one dimension. */
public record RailWatchPacket(ResourceLocation dimension, Set<Long> chunks) {
    public static final ResourceLocation ID = JustifyLasers.id("rail_watch");
    /**
     * Defaults to a no-op. deliver passes the packet to whatever is assigned here.
     */
    public static Consumer<RailWatchPacket> receiver = p -> {};

    public RailWatchPacket {
        // Set.copyOf gives an unmodifiable copy and rejects nulls.
        chunks = java.util.Set.copyOf(chunks);
        if (chunks.size() > 256) throw new IllegalArgumentException("Too many rail roots");
    }

    public RailWatchPacket(FriendlyByteBuf b) { this(b.readResourceLocation(), read(b)); }

    private static Set<Long> read(FriendlyByteBuf b) {
        int size = b.readVarInt();
        // The count is checked before any long is read, so a negative or oversized prefix fails at
        // once.
        if (size < 0 || size > 256) throw new IllegalArgumentException("Too many rail roots");
        var chunks = new HashSet<Long>();
        for (int i = 0; i < size; i++) chunks.add(b.readLong());
        return chunks;
    }

    public void write(FriendlyByteBuf b) {
        b.writeResourceLocation(dimension);
        b.writeVarInt(chunks.size());
        for (long chunk : chunks) b.writeLong(chunk);
    }

    public void deliver() {
        receiver.accept(this);
    }
}
