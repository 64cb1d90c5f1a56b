// Stand-in for Minecraft's com.mojang.blaze3d.shaders.UniformType: only the members the program calls.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER,
    TEXEL_BUFFER
}
