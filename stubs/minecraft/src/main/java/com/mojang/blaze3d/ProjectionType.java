// Stand-in for Minecraft's com.mojang.blaze3d.ProjectionType: only the members the program calls.
package com.mojang.blaze3d;

public enum ProjectionType {
    PERSPECTIVE,
    ORTHOGRAPHIC
}
