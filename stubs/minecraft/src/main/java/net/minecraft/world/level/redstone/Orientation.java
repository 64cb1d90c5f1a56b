// Stand-in for Minecraft's net.minecraft.world.level.redstone.Orientation: the direction of a neighbour update
// (the stand-in, like the game without experimental redstone, passes null).
package net.minecraft.world.level.redstone;

public final class Orientation {
    private Orientation() {
    }
}
