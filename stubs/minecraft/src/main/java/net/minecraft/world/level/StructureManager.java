// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: passed to chunk generators; no structures are built.
package net.minecraft.world.level;

public class StructureManager {
}
