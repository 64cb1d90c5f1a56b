// Stand-in for Minecraft's net.minecraft.server.level.ChunkTrackingView: only the members the program calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** The chunks a player tracks: those within viewDistance chunks of the centre, in a circle. */
public record ChunkTrackingView(ChunkPos center, int viewDistance) {
    public boolean contains(ChunkPos pos) {
        int dx = pos.x() - center.x();
        int dz = pos.z() - center.z();
        return dx * dx + dz * dz <= viewDistance * viewDistance;
    }
}
