// Stand-in for Minecraft's net.minecraft.world.level.chunk.Strategy: how many entries per axis a paletted container holds.
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMapper;

public final class Strategy<T> {
    private final int sizeBits;

    private Strategy(int sizeBits) {
        this.sizeBits = sizeBits;
    }

    public static <T> Strategy<T> createForBlockStates(IdMapper<T> registry) {
        return new Strategy<>(4);
    }

    public static <T> Strategy<T> createForBiomes(IdMapper<T> registry) {
        return new Strategy<>(2);
    }

    int sizeBits() {
        return sizeBits;
    }
}
