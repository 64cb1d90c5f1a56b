// Stand-in for Minecraft's net.minecraft.client.color.block.BlockTintSource: only the members the program calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The tint (0xRRGGBB) of a block model at a position. */
@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state, BlockGetter level, BlockPos pos);
}
