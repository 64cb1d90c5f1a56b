// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.PreparedRenderType: a render type resolved for one draw.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.List;

public record PreparedRenderType(RenderPipeline pipeline, OutputTarget outputTarget, GpuBufferSlice dynamicTransforms,
        ScissorState scissorState, List<Texture> textures) {
    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {
    }
}
