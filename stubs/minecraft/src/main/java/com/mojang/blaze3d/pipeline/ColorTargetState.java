// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.ColorTargetState: only the members the program calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);

    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), GpuFormat.RGBA8_UNORM, 15);
    }
}
