// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only the members the program calls.
package net.minecraft.client;

/** How far the current frame is between two ticks. */
public interface DeltaTracker {
    /** Frames are drawn at the end of a tick. */
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
