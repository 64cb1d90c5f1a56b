/*
 * Builds four render pipelines copied from the vanilla eyes pipeline and hands out one cached
 * RenderType per texture for each of them. The static block registers every pipeline with
 * IrisCompatibility against RenderPipelines.EYES. Each getter goes through material, which creates
 * a layer the first time a texture is requested and reuses it afterwards. Only cube glow layers
 * are wrapped by MaterialVariants.filtered, and cubeGlowProgram exposes that pipeline directly.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

final class SurfaceDecalLayers {
    /**
     * Glow blends additively, while light, line and cube blend translucently. Only line writes
     * depth, and line and cube use their own fragment shaders.
     */
    private static final RenderPipeline GLOW_PIPELINE = base("surface_glow",
            BlendFunction.ADDITIVE, false).build();
    private static final RenderPipeline LIGHT_PIPELINE = base("masked_light",
            BlendFunction.TRANSLUCENT, false).build();
    private static final RenderPipeline LINE_PIPELINE = base("antline",
            BlendFunction.TRANSLUCENT, true)
            .withFragmentShader(GameVersion.id("justifylasers", "core/antline")).build();
    private static final RenderPipeline CUBE_PIPELINE = base("cube_glow",
            BlendFunction.TRANSLUCENT, false)
            .withFragmentShader(GameVersion.id("justifylasers", "core/cube_glow")).build();

    static {
        for (RenderPipeline pipeline : new RenderPipeline[]{GLOW_PIPELINE, LIGHT_PIPELINE,
                LINE_PIPELINE, CUBE_PIPELINE})
            IrisCompatibility.inheritPipeline(RenderPipelines.EYES, pipeline);
    }

    /**
     * Every pipeline shares the copied eyes setup, a GREATER_THAN_OR_EQUAL depth test and disabled
     * face culling, so decals are drawn from both sides.
     */
    private static RenderPipeline.Builder base(String name, BlendFunction blend, boolean depthWrite) {
        return RenderPipelineTools.copy(name, RenderPipelines.EYES)
                .withColorTargetState(new ColorTargetState(blend))
                .withDepthStencilState(new DepthStencilState(
                        CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
                .withCull(false);
    }

    /**
     * Calling this empty method triggers the class's static initialisation. All four pipelines are
     * then built and passed to IrisCompatibility at that point rather than on the first texture
     * lookup.
     */
    static void initialize() {
    }

    static RenderPipeline cubeGlowProgram() {
        return CUBE_PIPELINE;
    }

    private static RenderType material(Map<Identifier, RenderType> cache, Identifier texture,
                                       RenderPipeline pipeline, boolean filter) {
        // computeIfAbsent makes one RenderType per texture in each map. The same texture requested
        // through glow and through light gives two distinct layers, because each getter has its
        // own map. Every layer shares the name justify_decal and differs only by pipeline and the
        // texture bound to Sampler0.
        return cache.computeIfAbsent(texture, id -> {
            RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline)
                    .withTexture("Sampler0", id).sortOnUpload();
            RenderType layer = RenderType.create("justify_decal", setup.createRenderSetup());
            return filter ? MaterialVariants.filtered(layer, id) : layer;
        });
    }

    /**
     * There is one cache per pipeline, and entries are never removed, so each map keeps every
     * texture requested so far.
     */
    private static final Map<Identifier, RenderType> GLOW = new HashMap<>();
    private static final Map<Identifier, RenderType> LIGHT = new HashMap<>();
    private static final Map<Identifier, RenderType> LINES = new HashMap<>();
    private static final Map<Identifier, RenderType> CUBES = new HashMap<>();

    static RenderType cubeGlow(Identifier texture) {
        return material(CUBES, texture, CUBE_PIPELINE, true);
    }

    static RenderType glow(Identifier texture) {
        return material(GLOW, texture, GLOW_PIPELINE, false);
    }

    static RenderType light(Identifier texture) {
        return material(LIGHT, texture, LIGHT_PIPELINE, false);
    }

    static RenderType line(Identifier texture) {
        return material(LINES, texture, LINE_PIPELINE, false);
    }

    private SurfaceDecalLayers() {
    }
}
