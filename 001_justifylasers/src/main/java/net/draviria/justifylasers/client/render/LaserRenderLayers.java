package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Glow layers of beams and effects. None writes depth and none culls, so glow shows from both
 * sides and never hides what lies behind it.
 */
public final class LaserRenderLayers {
    /** Entity-format glow, added onto the scene: beam bodies, bolts and cube cores. */
    static final RenderType BEAM_GLOW = entity("beam_glow", BlendFunction.ADDITIVE);
    /**
     * The same geometry under a shader pack, blended normally; the pack takes the eyes pipeline's
     * emissive handling for it.
     */
    static final RenderType SHADER_EMISSION = entity("shader_emission", BlendFunction.TRANSLUCENT);
    /** Position-colour glow, added onto the scene: portal shots, bursts and sparks. */
    static final RenderType PORTAL_GLOW = colour("portal_glow", BlendFunction.ADDITIVE);
    /** Soft position-colour halos, drawn late over the finished frame. */
    static final RenderType SHADER_BEAM_HALO = colour("beam_halo", BlendFunction.TRANSLUCENT);

    /**
     * Intentionally empty: calling it loads the class, so the layers are built at a chosen time.
     */
    public static void initialize() {
    }

    /** A copy of the eyes pipeline over a white texture, so vertex colour alone gives the glow. */
    private static RenderType entity(String name, BlendFunction blend) {
        RenderPipeline pipeline = RenderPipelineTools.copy(name, RenderPipelines.EYES)
                .withColorTargetState(new ColorTargetState(blend))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false).build();
        IrisCompatibility.inheritPipeline(RenderPipelines.EYES, pipeline);
        return RenderType.create("justify_" + name, RenderSetup.builder(pipeline)
                .withTexture("Sampler0", GameVersion.id("justify_api", "textures/white.png"))
                .sortOnUpload().createRenderSetup());
    }

    private static RenderType colour(String name, BlendFunction blend) {
        RenderPipeline pipeline = RenderPipeline.builder()
                .withLocation(GameVersion.id("justifylasers", "pipeline/" + name))
                .withVertexShader(GameVersion.id("minecraft", "core/position_color"))
                .withFragmentShader(GameVersion.id("minecraft", "core/position_color"))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withColorTargetState(new ColorTargetState(blend))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false).build();
        return RenderType.create("justify_" + name, RenderSetup.builder(pipeline).sortOnUpload()
                .createRenderSetup());
    }

    private LaserRenderLayers() {
    }
}
