// Stand-in for Minecraft's net.minecraft.world.level.material.FogType: only the members the program calls.
package net.minecraft.world.level.material;

public enum FogType {
    NONE,
    WATER
}
