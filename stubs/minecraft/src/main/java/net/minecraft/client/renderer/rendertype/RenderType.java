// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: a named render setup.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;

public class RenderType {
    private final String name;
    private final RenderSetup state;

    private RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public RenderPipeline pipeline() {
        return state.pipeline;
    }

    public PrimitiveTopology primitiveTopology() {
        return state.pipeline.getPrimitiveTopology();
    }

    public VertexFormat format() {
        return state.pipeline.getVertexFormatBinding(0);
    }

    public boolean hasBlending() {
        return state.pipeline.getColorTargetState().blendFunction().isPresent();
    }

    public boolean affectsCrumbling() {
        return state.affectsCrumbling();
    }

    public boolean isOutline() {
        return state.isOutline();
    }

    /** Resolves the textures and the current model-view transform for a draw. */
    public PreparedRenderType prepare() {
        List<PreparedRenderType.Texture> textures = new ArrayList<>();
        state.textures().forEach((name, binding) -> {
            AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(binding.location());
            textures.add(new PreparedRenderType.Texture(name, texture.getTextureView(), binding.sampler().get()));
        });
        return new PreparedRenderType(state.pipeline, state.outputTarget(),
                RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy()),
                new ScissorState(), textures);
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + state.pipeline + "]";
    }
}
