// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.BlendFunction: only the members the program calls.
package com.mojang.blaze3d.pipeline;

public enum BlendFunction {
    TRANSLUCENT,
    ADDITIVE
}
