// Stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData: the server's world settings, in memory.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class PrimaryLevelData implements ServerLevelData {
    /**
     * A fixed start: the overworld origin with yaw and pitch zero, not read from a world's saved
     * data as in the game.
     */
    private RespawnData spawn = RespawnData.of(Level.OVERWORLD, BlockPos.ZERO, 0.0F, 0.0F);
    private final GameType gameType;
    private boolean raining;

    public PrimaryLevelData(GameType gameType) {
        this.gameType = gameType;
    }

    @Override
    public RespawnData getRespawnData() {
        return spawn;
    }

    @Override
    public void setSpawn(RespawnData spawn) {
        this.spawn = spawn;
    }

    @Override
    public GameType getGameType() {
        return gameType;
    }

    @Override
    public boolean isRaining() {
        return raining;
    }

    @Override
    public void setRaining(boolean raining) {
        this.raining = raining;
    }
}
