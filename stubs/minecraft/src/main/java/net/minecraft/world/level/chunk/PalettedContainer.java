// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: a cube of values, one shared value until written.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

public class PalettedContainer<T> {
    private final int bits;
    private T single;
    private Object[] values;

    public PalettedContainer(T value, Strategy<T> strategy) {
        this.bits = strategy.sizeBits();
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
}
