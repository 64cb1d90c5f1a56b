// Stand-in for Minecraft's net.minecraft.server.level.ChunkTrackingView: only the members the program calls.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;

/** The chunks a player tracks: those within viewDistance chunks of the centre, in a circle. */
public record ChunkTrackingView(ChunkPos center, int viewDistance) {
    public boolean contains(ChunkPos pos) {
        int dx = pos.x() - center.x();
        int dz = pos.z() - center.z();
        return dx * dx + dz * dz <= viewDistance * viewDistance;
    }

    /** Every chunk of the view, row by row. */
    public void forEach(Consumer<ChunkPos> action) {
        for (int x = center.x() - viewDistance; x <= center.x() + viewDistance; x++) {
            for (int z = center.z() - viewDistance; z <= center.z() + viewDistance; z++) {
                ChunkPos pos = new ChunkPos(x, z);
                if (contains(pos)) action.accept(pos);
            }
        }
    }
}
