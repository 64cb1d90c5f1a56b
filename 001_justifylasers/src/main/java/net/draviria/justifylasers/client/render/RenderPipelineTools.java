/*
 * Copies an existing render pipeline's settings into a fresh builder under a mod-namespaced
 * location, so the caller overrides only what differs and builds the result. The class keeps no
 * state between calls.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.draviria.justifylasers.platform.GameVersion;

/** Builds variants of existing pipelines. */
public final class RenderPipelineTools {
    /**
     * A builder holding every setting of the source pipeline under a new location
     * ({@code justifylasers:pipeline/<name>}), so callers change only what differs.
     */
    public static RenderPipeline.Builder copy(String name, RenderPipeline source) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(GameVersion.id("justifylasers", "pipeline/" + name))
                .withVertexShader(source.getVertexShader())
                .withFragmentShader(source.getFragmentShader())
                .withColorTargetState(source.getColorTargetState())
                .withDepthStencilState(source.getDepthStencilState())
                .withCull(source.isCull())
                .withPrimitiveTopology(source.getPrimitiveTopology());
        // Shader defines and bind group layouts are copied one by one, in the order the source
        // reports them.
        source.getShaderDefines().forEach(builder::withShaderDefine);
        source.getBindGroupLayouts().forEach(builder::withBindGroupLayout);
        VertexFormat[] formats = source.getVertexFormatBindings();
        // Each vertex format is bound at the same slot index as in the source, and null slots are
        // skipped, so empty slots stay empty.
        for (int slot = 0; slot < formats.length; slot++) {
            if (formats[slot] != null) builder.withVertexBinding(slot, formats[slot]);
        }
        return builder;
    }

    private RenderPipelineTools() {
    }
}
