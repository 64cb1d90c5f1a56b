// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: passed to chunk generators.
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
