// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.BindGroupLayout: the sampler names a pipeline declares.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.shaders.UniformType;
import java.util.ArrayList;
import java.util.List;

public final class BindGroupLayout {
    private final List<String> samplers;

    private BindGroupLayout(List<String> samplers) {
        this.samplers = List.copyOf(samplers);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getSamplers() {
        return samplers;
    }

    public static final class Builder {
        private final List<String> samplers = new ArrayList<>();

        /**
         * Unlike the game's builder, which records each uniform, this stub drops the name, type
         * and format, so the built layout lists samplers only.
         */
        public Builder withUniform(String name, UniformType type) {
            return this;
        }

        public Builder withUniform(String name, UniformType type, GpuFormat format) {
            return this;
        }

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(samplers);
        }
    }
}
