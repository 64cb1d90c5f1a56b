// Stand-in for Minecraft's com.mojang.blaze3d.textures.FilterMode: only the members the program calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
