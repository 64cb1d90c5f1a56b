// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModel: the parts a block state draws.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

@FunctionalInterface
public interface BlockStateModel {
    List<BlockStateModelPart> collectParts(long seed);
}
