// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: a cube of values, one shared value until written.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.network.FriendlyByteBuf;

public class PalettedContainer<T> {
    private final int bits;
    private final Strategy<T> strategy;
    private T single;
    private Object[] values;

    public PalettedContainer(T value, Strategy<T> strategy) {
        this.bits = strategy.sizeBits();
        this.strategy = strategy;
        this.single = value;
    }

    private int index(int x, int y, int z) {
        int mask = (1 << bits) - 1;
        return ((y & mask) << bits | (z & mask)) << bits | (x & mask);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return values == null ? single : (T) values[index(x, y, z)];
    }

    public T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        if (old == value) return old;
        if (values == null) {
            values = new Object[1 << (3 * bits)];
            Arrays.fill(values, single);
            single = null;
        }
        values[index(x, y, z)] = value;
        return old;
    }

    /** Whether any held value matches. */
    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        if (values == null) return predicate.test(single);
        for (Object value : values) if (predicate.test((T) value)) return true;
        return false;
    }

    /** Writes the values by their ids in the strategy's registry: the shared one alone, or every entry in order. */
    @SuppressWarnings("unchecked")
    public void write(FriendlyByteBuf buffer) {
        buffer.writeBoolean(values == null);
        if (values == null) buffer.writeVarInt(strategy.registry().getId(single));
        else for (Object value : values) buffer.writeVarInt(strategy.registry().getId((T) value));
    }

    /** Reads what {@link #write} wrote in place of the current values. */
    public void read(FriendlyByteBuf buffer) {
        if (buffer.readBoolean()) {
            single = strategy.registry().byId(buffer.readVarInt());
            values = null;
            return;
        }
        values = new Object[1 << (3 * bits)];
        for (int i = 0; i < values.length; i++) values[i] = strategy.registry().byId(buffer.readVarInt());
        single = null;
    }
}
