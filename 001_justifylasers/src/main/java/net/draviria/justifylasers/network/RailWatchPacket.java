/*
 * Holds a dimension and a set of chunk keys, which it sends and reads back with a size limit.
 * deliver hands a received value to the static receiver, which starts as a no-op.
 */
package net.draviria.justifylasers.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/** Set of rail root chunk keys for a dimension, capped at 256 entries. */
public record RailWatchPacket(Identifier dimension, Set<Long> chunks) {
	public static final Identifier ID = JustifyLasers.id("rail_watch");
	public static Consumer<RailWatchPacket> receiver = value -> {};
	/**
	 * Copies into an immutable set, so later edits to the caller's set are not seen; Set.copyOf
	 * throws on null elements.
	 */
	public RailWatchPacket { chunks = Set.copyOf(chunks); if (chunks.size() > 256) throw new IllegalArgumentException("Too many rail roots"); }
	public RailWatchPacket(FriendlyByteBuf buffer) { this(buffer.readIdentifier(), read(buffer)); }
	/**
	 * Checks the count before reading any longs. Duplicate keys collapse, so the set can end up
	 * smaller than count.
	 */
	private static Set<Long> read(FriendlyByteBuf buffer) { int count = buffer.readVarInt(); if (count < 0 || count > 256) throw new IllegalArgumentException("Too many rail roots"); HashSet<Long> values = new HashSet<>(); for (int i = 0; i < count; i++) values.add(buffer.readLong()); return values; }
	public void write(FriendlyByteBuf buffer) { buffer.writeIdentifier(dimension); buffer.writeVarInt(chunks.size()); for (long chunk : chunks) buffer.writeLong(chunk); }
	public void deliver() { receiver.accept(this); }
}
