package net.draviria.justifylasers.industry;

import net.draviria.justifylasers.block.entity.SolarConcentratorBlockEntity;
import net.minecraft.core.BlockPos;

/** The block layout of the Lasers addon's solar concentrators. */
public final class SolarStructure {
    /**
     * The lower corner of the concentrator's structure: a small concentrator is its own block; a
     * large one spans 3 × 3 blocks around its controller, which sits in the middle of the bottom
     * layer.
     */
    public static BlockPos origin(SolarConcentratorBlockEntity source) {
        return source.small() ? source.getBlockPos() : source.getBlockPos().offset(-1, 0, -1);
    }

    private SolarStructure() {
    }
}
