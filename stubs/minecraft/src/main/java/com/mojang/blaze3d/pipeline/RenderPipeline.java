// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderPipeline: a pipeline's settings, built by its builder.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<String> shaderDefines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;
    private final boolean cull;
    private final PrimitiveTopology primitiveTopology;
    private final VertexFormat[] vertexFormatPerBuffer;

    protected RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.shaderDefines = List.copyOf(builder.shaderDefines);
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.colorTargetState = builder.colorTargetState;
        this.depthStencilState = builder.depthStencilState;
        this.cull = builder.cull;
        this.primitiveTopology = builder.primitiveTopology;
        this.vertexFormatPerBuffer = builder.vertexFormats.clone();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public List<String> getShaderDefines() {
        return shaderDefines;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public boolean isCull() {
        return cull;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    /** The bound formats up to the last bound slot. */
    public VertexFormat[] getVertexFormatBindings() {
        int used = vertexFormatPerBuffer.length;
        while (used > 0 && vertexFormatPerBuffer[used - 1] == null) used--;
        return Arrays.copyOf(vertexFormatPerBuffer, used);
    }

    public VertexFormat getVertexFormatBinding(int slot) {
        return slot < vertexFormatPerBuffer.length ? vertexFormatPerBuffer[slot] : null;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<String> shaderDefines = new ArrayList<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private DepthStencilState depthStencilState;
        private boolean cull = true;
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.QUADS;
        private VertexFormat[] vertexFormats = new VertexFormat[4];

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String define) {
            shaderDefines.add(define);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexFormats[slot] = format;
            return this;
        }

        /**
         * No checks are made, so a pipeline may lack a location or shaders; Minecraft's builder
         * throws an IllegalStateException when the location or a shader is missing.
         */
        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
