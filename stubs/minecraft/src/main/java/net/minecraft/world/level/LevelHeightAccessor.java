// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: the vertical build range.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    default int getSectionsCount() {
        return getHeight() >> 4;
    }

    default int getMinSectionY() {
        return getMinY() >> 4;
    }

    default int getMaxSectionY() {
        return getMaxY() >> 4;
    }

    default int getSectionYFromSectionIndex(int index) {
        return getMinSectionY() + index;
    }

    default int getSectionIndex(int y) {
        return (y >> 4) - (getMinY() >> 4);
    }
}
