// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: holds the block state models; apply() ends a resource reload.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;

public class ModelManager {
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    /** Installs the reloaded models; the stand-in has no model files to install. */
    public void apply() {
    }
}
