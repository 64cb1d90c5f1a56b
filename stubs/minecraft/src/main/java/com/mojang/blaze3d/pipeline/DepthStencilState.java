// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.DepthStencilState: only the members the program calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
