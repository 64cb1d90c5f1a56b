// Stand-in for Minecraft's net.minecraft.world.level.LightLayer: only the members the program calls.
package net.minecraft.world.level;

/** The two kinds of light. */
public enum LightLayer {
    SKY,
    BLOCK
}
