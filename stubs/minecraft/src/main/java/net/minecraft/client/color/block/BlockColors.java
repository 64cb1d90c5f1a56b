// Stand-in for Minecraft's net.minecraft.client.color.block.BlockColors: only the members the program calls.
package net.minecraft.client.color.block;

/** Tints of block models by block; the stand-in registers none, so blocks draw untinted. */
public class BlockColors {
}
