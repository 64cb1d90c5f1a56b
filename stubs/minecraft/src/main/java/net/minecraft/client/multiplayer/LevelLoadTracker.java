// Stand-in for Minecraft's net.minecraft.client.multiplayer.LevelLoadTracker: only the members the program calls.
package net.minecraft.client.multiplayer;

/** How far the server has got preparing the level being joined, from 0 to 1. */
public class LevelLoadTracker {
    private float serverProgress;

    public void setServerProgress(float progress) {
        serverProgress = progress;
    }

    public float serverProgress() {
        return serverProgress;
    }
}
