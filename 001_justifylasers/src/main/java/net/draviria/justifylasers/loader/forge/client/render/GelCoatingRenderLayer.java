/*
 * Wraps another RenderType so its geometry is drawn with the gel surface shader. Setup saves the
 * current shader and texture 0, then runs the source's setup only to learn which texture it binds.
 * It undoes that setup, applies PHASES and rebinds the texture. Teardown clears PHASES and
 * restores the saved shader and texture, so start and end must run as a pair.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.draviria.justifylasers.loader.forge.client.compat.MirrorClipPlane;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

final class GelCoatingRenderLayer extends RenderType {
    /**
     * Translucent, depth-tested with LEQUAL, unculled and lightmapped, writing both colour and
     * depth.
     */
    private static final RenderType PHASES = RenderType.create(
        "justifylasers_gel_surface_phases", DefaultVertexFormat.NEW_ENTITY,
        VertexFormat.Mode.QUADS, 2048, false, true,
        CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(GelCoatingRenderer::surfaceProgram))
            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
            .setDepthTestState(LEQUAL_DEPTH_TEST)
            .setCullState(NO_CULL).setLightmapState(LIGHTMAP)
            .setWriteMaskState(COLOR_DEPTH_WRITE).createCompositeState(false));

    /**
     * Holds what start saved so that end can restore it; each layer has one instance, shared by
     * both callbacks.
     */
    private static final class State {
        final RenderType source;
        ShaderInstance previous;
        int previousTexture;

        State(RenderType source) {
            this.source = source;
        }

        void start() {
            previous = RenderSystem.getShader();
            previousTexture = RenderSystem.getShaderTexture(0);
            source.setupRenderState();
            int texture = RenderSystem.getShaderTexture(0);
            source.clearRenderState();
            PHASES.setupRenderState();
            RenderSystem.setShaderTexture(0, texture);
            MirrorClipPlane.uniform(GelCoatingRenderer.surfaceProgram().getUniform("ClipPlane"));
        }

        void end() {
            PHASES.clearRenderState();
            RenderSystem.setShader(() -> previous);
            RenderSystem.setShaderTexture(0, previousTexture);
        }
    }

    /**
     * The State must exist before super runs and be shared by both callbacks, so it is created
     * here and passed to the private constructor.
     */
    GelCoatingRenderLayer(RenderType source) {
        this(source, new State(source));
    }

    private GelCoatingRenderLayer(RenderType source, State state) {
        // Takes its draw mode from the source layer; 2048 is the buffer size, crumbling is off and
        // sort on upload is on.
        super("justifylasers_gel_surface", DefaultVertexFormat.NEW_ENTITY,
            source.mode(), 2048, false, true, state::start, state::end);
    }
}
