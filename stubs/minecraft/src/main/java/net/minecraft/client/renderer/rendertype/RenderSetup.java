// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderSetup: a render type's pipeline, textures and flags.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public class RenderSetup {
    final RenderPipeline pipeline;
    private final Map<String, TextureBinding> textures;
    private final boolean useLightmap;
    private final boolean useOverlay;
    private final LayeringTransform layeringTransform;
    private final OutputTarget outputTarget;
    private final TextureTransform textureTransform;
    private final OutlineProperty outlineProperty;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    @SuppressWarnings("unchecked")
    private RenderSetup(RenderPipeline pipeline, Map<String, ?> textures, boolean useLightmap, boolean useOverlay,
            LayeringTransform layeringTransform, OutputTarget outputTarget, TextureTransform textureTransform,
            OutlineProperty outlineProperty, boolean affectsCrumbling, boolean sortOnUpload) {
        this.pipeline = pipeline;
        this.textures = (Map<String, TextureBinding>) textures;
        this.useLightmap = useLightmap;
        this.useOverlay = useOverlay;
        this.layeringTransform = layeringTransform;
        this.outputTarget = outputTarget;
        this.textureTransform = textureTransform;
        this.outlineProperty = outlineProperty;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    Map<String, TextureBinding> textures() {
        return textures;
    }

    OutputTarget outputTarget() {
        return outputTarget;
    }

    boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    boolean isOutline() {
        return outlineProperty == OutlineProperty.IS_OUTLINE;
    }

    public record TextureBinding(Identifier location, Supplier<GpuSampler> sampler) {
    }

    public enum OutlineProperty {
        NONE,
        IS_OUTLINE,
        AFFECTS_OUTLINE
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, TextureBinding> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean affectsCrumbling;
        private boolean sortOnUpload;

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String name, Identifier location) {
            return withTexture(name, location, () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
        }

        public RenderSetupBuilder withTexture(String name, Identifier location, Supplier<GpuSampler> sampler) {
            textures.put(name, new TextureBinding(location, sampler));
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            useOverlay = true;
            return this;
        }

        public RenderSetupBuilder affectsCrumbling() {
            affectsCrumbling = true;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            // Layering, output target, texture transform and outline are fixed here, so isOutline
            // is false for every setup from this stub, unlike Minecraft's outline render types.
            return new RenderSetup(pipeline, new LinkedHashMap<>(textures), useLightmap, useOverlay,
                    LayeringTransform.NO_LAYERING, OutputTarget.MAIN_TARGET, TextureTransform.DEFAULT_TEXTURING, OutlineProperty.NONE,
                    affectsCrumbling, sortOnUpload);
        }
    }
}
