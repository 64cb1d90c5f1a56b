// Stand-in for Minecraft's com.mojang.blaze3d.platform.CompareOp: only the members the program calls.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    ALWAYS_PASS,
    LESS_THAN_OR_EQUAL,
    GREATER_THAN_OR_EQUAL
}
