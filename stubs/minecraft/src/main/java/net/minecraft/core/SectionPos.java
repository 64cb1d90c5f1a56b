// Stand-in for Minecraft's net.minecraft.core.SectionPos: only the members the program calls.
package net.minecraft.core;

/** A 16x16x16 section of the world, by section coordinates. */
public final class SectionPos {
    private SectionPos() {
    }

    /** Packs x (22 bits), z (22 bits) and y (20 bits) into one long. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (long) y & 0xFFFFFL;
    }
}
