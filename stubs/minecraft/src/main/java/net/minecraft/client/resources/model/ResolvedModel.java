// Stand-in for Minecraft's net.minecraft.client.resources.model.ResolvedModel: only the members the program calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.TextureSlots;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;

public interface ResolvedModel {
    TextureSlots getTopTextureSlots();

    ItemTransforms getTopTransforms();
}
