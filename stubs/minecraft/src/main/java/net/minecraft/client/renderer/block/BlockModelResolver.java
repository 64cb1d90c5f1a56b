// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelResolver: fills a render state with a block state's model parts.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
    private final ModelManager models;

    public BlockModelResolver(ModelManager models) {
        this.models = models;
    }

    public void update(BlockModelRenderState state, BlockState block, BlockDisplayContext context) {
        state.parts.clear();
        state.parts.addAll(models.getBlockStateModelSet().get(block).collectParts(42L));
    }
}
