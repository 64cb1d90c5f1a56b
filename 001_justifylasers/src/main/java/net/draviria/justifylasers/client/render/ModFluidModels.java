/*
 * Builds an unbaked fluid model from a still texture, a flowing texture and one constant tint
 * colour, so the same colour is applied to the whole fluid.
 */
package net.draviria.justifylasers.client.render;

import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;

public final class ModFluidModels {

    public static FluidModel.Unbaked model(Identifier still, Identifier flowing, int tint) {
        return new FluidModel.Unbaked(
                new Material(still, true), new Material(flowing, true),
                null, BlockTintSources.constant(tint));
    }

    private ModFluidModels() {}
}
