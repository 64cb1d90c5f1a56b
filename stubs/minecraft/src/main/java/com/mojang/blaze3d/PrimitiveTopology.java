// Stand-in for Minecraft's com.mojang.blaze3d.PrimitiveTopology: only the members the program calls.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    LINES,
    TRIANGLES,
    QUADS
}
