package net.draviria.justifylasers.loader.neoforge.client.render;

import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;

/** Builds unbaked fluid models from still and flowing textures with a constant tint. */
public final class ModFluidModels {

    /**
     * The tint goes to a constant tint source, so the whole fluid gets one color; the third model
     * slot is left null.
     */
    public static FluidModel.Unbaked model(Identifier still, Identifier flowing, int tint) {
        return new FluidModel.Unbaked(new Material(still, true), new Material(flowing, true), null, BlockTintSources.constant(tint));
    }

    private ModFluidModels() {}
}
