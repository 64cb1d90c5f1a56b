// Stand-in for Minecraft's net.minecraft.server.level.progress.LevelLoadListener: told about level loading progress.
package net.minecraft.server.level.progress;

public interface LevelLoadListener {
}
