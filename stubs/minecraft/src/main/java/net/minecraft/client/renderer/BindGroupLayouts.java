// Stand-in for Minecraft's net.minecraft.client.renderer.BindGroupLayouts: only the layouts the program names.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.shaders.UniformType;

public final class BindGroupLayouts {
    public static final BindGroupLayout MATRICES_PROJECTION = BindGroupLayout.builder()
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .build();
    public static final BindGroupLayout FOG = BindGroupLayout.builder()
            .withUniform("Fog", UniformType.UNIFORM_BUFFER)
            .build();

    private BindGroupLayouts() {
    }
}
