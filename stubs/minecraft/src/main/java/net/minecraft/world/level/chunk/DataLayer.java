// Stand-in for Minecraft's net.minecraft.world.level.chunk.DataLayer: only the members the program calls.
package net.minecraft.world.level.chunk;

/** The light levels of a section; the stand-in computes no light, so none are kept. */
public class DataLayer {
}
