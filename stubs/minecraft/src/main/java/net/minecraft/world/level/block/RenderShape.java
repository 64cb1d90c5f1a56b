// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
