// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: lighting is not computed.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
