package net.draviria.justifylasers.item;

import net.draviria.justifylasers.block.FloorButtonBlock;
import net.minecraft.world.item.BlockItem;

/**
 * Places a floor button. FloorButtonBlock itself checks the whole 3×3 footprint when placed and
 * fills the other cells afterwards, so the plain block item placement is all this needs.
 */
public final class FloorButtonItem extends BlockItem {
    public FloorButtonItem(final FloorButtonBlock block, final Properties settings) {
        super(block, settings);
    }
}
