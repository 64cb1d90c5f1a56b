// Stand-in for Minecraft's net.minecraft.world.level.chunk.Strategy: how many entries per axis a paletted container holds, and the ids its values are sent by.
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMapper;

public final class Strategy<T> {
    private final int sizeBits;
    private final IdMapper<T> registry;

    private Strategy(int sizeBits, IdMapper<T> registry) {
        this.sizeBits = sizeBits;
        this.registry = registry;
    }

    public static <T> Strategy<T> createForBlockStates(IdMapper<T> registry) {
        return new Strategy<>(4, registry);
    }

    public static <T> Strategy<T> createForBiomes(IdMapper<T> registry) {
        return new Strategy<>(2, registry);
    }

    int sizeBits() {
        return sizeBits;
    }

    IdMapper<T> registry() {
        return registry;
    }
}
