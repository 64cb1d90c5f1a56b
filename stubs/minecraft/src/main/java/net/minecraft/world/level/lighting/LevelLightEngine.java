// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: lighting is not computed.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

/**
 * Light of a level's sections, one section beyond the build height on each side. Nothing is computed, so the
 * updates it is given change nothing.
 */
public class LevelLightEngine {
    private final int minLightSection;
    private final int maxLightSection;

    /** For the standard height, from y -64 to 319. */
    public LevelLightEngine() {
        this(-5, 21);
    }

    public LevelLightEngine(LevelHeightAccessor level) {
        this(level.getMinSectionY() - 1, level.getMaxSectionY() + 2);
    }

    private LevelLightEngine(int minLightSection, int maxLightSection) {
        this.minLightSection = minLightSection;
        this.maxLightSection = maxLightSection;
    }

    public int getMinLightSection() {
        return minLightSection;
    }

    /** The section after the last lit one. */
    public int getMaxLightSection() {
        return maxLightSection;
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
    }

    public void updateSectionStatus(SectionPos pos, boolean empty) {
    }
}
