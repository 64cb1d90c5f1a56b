// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuSampler: a sampler's settings.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
