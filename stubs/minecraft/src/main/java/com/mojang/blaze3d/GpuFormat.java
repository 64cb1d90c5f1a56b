// Stand-in for Minecraft's com.mojang.blaze3d.GpuFormat: only the members the program calls.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM,
    RGBA32_FLOAT,
    D32_FLOAT
}
