// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.TextureSlots: a model's texture variables.
package net.minecraft.client.renderer.block.model;

import java.util.Map;
import net.minecraft.client.resources.model.sprite.Material;

public record TextureSlots(Map<String, Material> resolved) {
}
