package net.draviria.justifylasers.loader.neoforge.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record RailWatchPacket(Identifier dimension, Set<Long> chunks) {
    public static final Identifier ID = JustifyLasers.id("rail_watch");
    /**
     * This defaults to a no-op, so packets delivered before a receiver is assigned are dropped.
     * Assigning it replaces any previous receiver.
     */
    public static Consumer<RailWatchPacket> receiver = p -> {};
    /** Normalizes to a bounded immutable value. */
    public RailWatchPacket {
        // Set.copyOf rejects nulls and makes the set immutable. The 256 cap applies to locally
        // built packets as well as decoded ones.
        chunks = Set.copyOf(chunks);
        if (chunks.size() > 256) throw new IllegalArgumentException("Too many rail roots");
    }
    /** Reads a wire-serializable value. */
    public RailWatchPacket(FriendlyByteBuf b) { this(b.readIdentifier(), read(b)); }
    /** Loads data from the provided frame buffer. */
    private static Set<Long> read(FriendlyByteBuf b) {
        final int size = b.readVarInt();
        // The count is checked before reading any longs, so a negative or oversized count fails at
        // once. Duplicate keys collapse, so the set may be smaller than size.
        if (size < 0 || size > 256) throw new IllegalArgumentException("Too many rail roots");
        final var chunks = new HashSet<Long>();
        for (int i = 0; i < size; ++i) chunks.add(b.readLong());
        return chunks;
    }
    /** Writes to the provided buffer. */
    public void write(FriendlyByteBuf b) {
        b.writeIdentifier(dimension);
        b.writeVarInt(chunks.size());
        for (final long key : chunks) b.writeLong(key);
    }
    /** Hands this packet to the current receiver. */
    public void deliver() { receiver.accept(this); }
}
