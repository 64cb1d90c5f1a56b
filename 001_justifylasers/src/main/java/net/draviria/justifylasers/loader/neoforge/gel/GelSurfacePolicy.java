/*
 * Decides which blocks may carry gel by excluding a fixed set of device block types.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import net.draviria.justifylasers.loader.neoforge.block.FaithPlateBlock;
import net.draviria.justifylasers.loader.neoforge.block.FizzlerBlock;
import net.draviria.justifylasers.loader.neoforge.block.FunnelBlock;
import net.draviria.justifylasers.loader.neoforge.block.GelDispenserBlock;
import net.draviria.justifylasers.loader.neoforge.block.ItemDropperBlock;
import net.draviria.justifylasers.loader.neoforge.block.LightBridgeBlock;
import net.draviria.justifylasers.loader.neoforge.block.PortalPedestalBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class GelSurfacePolicy {
	/**
	 * Returns false for FaithPlateBlock, FunnelBlock, LightBridgeBlock, ItemDropperBlock,
	 * GelDispenserBlock, PortalPedestalBlock and FizzlerBlock instances, and true for any other
	 * block.
	 */
	public static boolean allows(BlockState state) {
		Block b = state.getBlock();
		return !(b instanceof FaithPlateBlock || b instanceof FunnelBlock
				|| b instanceof LightBridgeBlock
				|| b instanceof ItemDropperBlock || b instanceof GelDispenserBlock
				|| b instanceof PortalPedestalBlock || b instanceof FizzlerBlock);
	}

	private GelSurfacePolicy() {
	}
}
