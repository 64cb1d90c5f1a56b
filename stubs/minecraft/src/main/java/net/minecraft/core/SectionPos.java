// Stand-in for Minecraft's net.minecraft.core.SectionPos: only the members the program calls.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** A 16x16x16 section of the world, by section coordinates. */
public record SectionPos(int x, int y, int z) {
    public static SectionPos of(ChunkPos chunk, int y) {
        return new SectionPos(chunk.x(), y, chunk.z());
    }

    /** The section holding the position. */
    public static SectionPos of(Vec3 pos) {
        return new SectionPos(Mth.floor(pos.x) >> 4, Mth.floor(pos.y) >> 4, Mth.floor(pos.z) >> 4);
    }

    /** Packs x (22 bits), z (22 bits) and y (20 bits) into one long. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (long) y & 0xFFFFFL;
    }
}
