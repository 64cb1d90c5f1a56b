// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil: only the members the program calls.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/** Packed light for drawing: block light in bits 4-7, sky light in bits 20-23. */
public final class LightCoordsUtil {
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;

    private LightCoordsUtil() {
    }

    /** The light at a position; the stand-in computes no lighting, so every position is fully lit. */
    public static int getLightCoords(BlockGetter level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
