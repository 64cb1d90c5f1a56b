package net.draviria.justifylasers.client.compat;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/**
 * A multiblock to build, as the construction preview draws it: width × width blocks across and
 * layers high, with each cell's block at its position relative to the lowest corner.
 */
public record MultiblockConstruction(int width, int layers, List<Cell> cells) {
    public record Cell(BlockPos pos, Block block) {
    }
}
