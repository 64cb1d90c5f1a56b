// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender: passed to chunk generators.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
