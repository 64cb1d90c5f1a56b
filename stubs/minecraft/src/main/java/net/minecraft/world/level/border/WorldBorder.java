// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: the default border, a square centred on 0, 0.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * Fixed here, so this border never moves or resizes. Minecraft's can be recentred and resized.
     */
    private static final double HALF_SIZE = 5.9999968E7 / 2.0;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0, pos.getZ() + 1.0);
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ, box.maxX, box.maxZ);
    }

    private boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return maxX > -HALF_SIZE && minX < HALF_SIZE && maxZ > -HALF_SIZE && minZ < HALF_SIZE;
    }
}
