// Stand-in for Minecraft's com.mojang.blaze3d.IndexType: only the members the program calls.
package com.mojang.blaze3d;

public enum IndexType {
    SHORT,
    INT
}
