/*
 * Decides by block class whether a block state may be coated with gel: it returns false for the
 * seven machinery block types tested and true for every other block.
 */
package net.draviria.justifylasers.gel;

import net.draviria.justifylasers.block.FaithPlateBlock;
import net.draviria.justifylasers.block.FizzlerBlock;
import net.draviria.justifylasers.block.FunnelBlock;
import net.draviria.justifylasers.block.GelDispenserBlock;
import net.draviria.justifylasers.block.ItemDropperBlock;
import net.draviria.justifylasers.block.LightBridgeBlock;
import net.draviria.justifylasers.block.PortalPedestalBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Excludes the mod's machinery blocks from being coated with gel. */
public final class GelSurfacePolicy {
	private GelSurfacePolicy() {
	}

	public static boolean allows(BlockState state) {
		Block block = state.getBlock();
		// instanceof also matches subclasses of these blocks, so they are excluded too.
		return !(block instanceof FaithPlateBlock) && !(block instanceof FunnelBlock)
			&& !(block instanceof LightBridgeBlock) && !(block instanceof ItemDropperBlock)
			&& !(block instanceof GelDispenserBlock) && !(block instanceof PortalPedestalBlock)
			&& !(block instanceof FizzlerBlock);
	}
}
