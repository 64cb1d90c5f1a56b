// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: the level view of generation steps (not built here).
package net.minecraft.server.level;

import net.minecraft.world.level.WorldGenLevel;

public abstract class WorldGenRegion implements WorldGenLevel {
}
