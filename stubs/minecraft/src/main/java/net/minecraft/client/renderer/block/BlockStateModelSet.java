// Stand-in for Minecraft's block state model set: the stand-in loads no block models, so every state has an empty model.
package net.minecraft.client.renderer.block;

import java.util.List;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private static final BlockStateModel EMPTY = seed -> List.of();

    public BlockStateModel get(BlockState state) {
        return EMPTY;
    }
}
