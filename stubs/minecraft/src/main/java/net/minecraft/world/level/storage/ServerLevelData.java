// Stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData: level data the server may change.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public interface ServerLevelData extends LevelData {
    void setSpawn(RespawnData spawn);

    GameType getGameType();

    void setRaining(boolean raining);
}
