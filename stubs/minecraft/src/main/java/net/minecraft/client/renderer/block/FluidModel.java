// Stand-in for Minecraft's net.minecraft.client.renderer.block.FluidModel: only the members the program calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.resources.model.sprite.Material;

public final class FluidModel {
    private FluidModel() {
    }

    public record Unbaked(Material still, Material flowing, Material overlay, BlockTintSource tint) {
    }
}
