// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: the pipelines the program and the render types name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = create("gui_textured", "core/position_tex_color",
            DefaultVertexFormat.POSITION_TEX_COLOR, PrimitiveTopology.QUADS, BlendFunction.TRANSLUCENT, true);
    public static final RenderPipeline EYES = create("eyes", "core/entity", DefaultVertexFormat.ENTITY,
            PrimitiveTopology.QUADS, BlendFunction.ADDITIVE, true);
    public static final RenderPipeline ENTITY_SOLID = entity("entity_solid", null, true);
    public static final RenderPipeline ENTITY_CUTOUT = entity("entity_cutout", null, false);
    public static final RenderPipeline ENTITY_CUTOUT_CULL = entity("entity_cutout_cull", null, true);
    public static final RenderPipeline ENTITY_TRANSLUCENT = entity("entity_translucent", BlendFunction.TRANSLUCENT, false);
    public static final RenderPipeline ARMOR_CUTOUT_NO_CULL = entity("armor_cutout_no_cull", null, false);
    /**
     * Entity shader and format in this stub; Minecraft's glint has its own glint shader,
     * position-texture format and equal depth test.
     */
    public static final RenderPipeline GLINT = entity("glint", BlendFunction.ADDITIVE, true);
    /**
     * The block pipelines use the entity shader and vertex format here; Minecraft's use its block
     * vertex format and terrain shaders.
     */
    public static final RenderPipeline SOLID_BLOCK = entity("solid_block", null, true);
    public static final RenderPipeline CUTOUT_BLOCK = entity("cutout_block", null, true);
    public static final RenderPipeline TRANSLUCENT_BLOCK = entity("translucent_moving_block", BlendFunction.TRANSLUCENT, true);
    public static final RenderPipeline LINES = create("lines", "core/rendertype_lines",
            DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH, PrimitiveTopology.LINES, BlendFunction.TRANSLUCENT, false);

    private RenderPipelines() {
    }

    private static RenderPipeline entity(String name, BlendFunction blend, boolean cull) {
        return create(name, "core/entity", DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS, blend, cull);
    }

    private static RenderPipeline create(String name, String shader, VertexFormat format, PrimitiveTopology topology,
            BlendFunction blend, boolean cull) {
        Identifier program = Identifier.withDefaultNamespace(shader);
        return RenderPipeline.builder()
                .withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withVertexShader(program)
                .withFragmentShader(program)
                .withVertexBinding(0, format)
                .withPrimitiveTopology(topology)
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withColorTargetState(blend == null ? ColorTargetState.DEFAULT : new ColorTargetState(blend))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, blend == null))
                .withCull(cull)
                .build();
    }
}
