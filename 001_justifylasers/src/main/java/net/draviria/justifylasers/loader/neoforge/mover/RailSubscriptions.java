/*
 * Decides which chunks a player should watch for lifts. On the server, wanted collects the chunk
 * of each lift within 64 blocks of the eye, and send packs these with the dimension and sends them
 * only when they differ from the last packet. On the client, receive stores the set per level when
 * the dimension matches, and wanted returns it.
 */
package net.draviria.justifylasers.loader.neoforge.mover;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.network.RailWatchPacket;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RailSubscriptions {
    public static void receive(Level world, RailWatchPacket packet) {
        if (world != null && world.dimension().identifier().equals(packet.dimension()))
            CLIENT.put(world, packet.chunks());
    }
    public static Set<Long> wanted(Level world, Vec3 eye) {
        if (world.isClientSide()) return CLIENT.getOrDefault(world, Set.of());
        LinkedHashSet<Long> result = new LinkedHashSet<>();
        for (MoverBlockEntity be : MovingPlatforms.nearby(world, new AABB(eye, eye).inflate(64))) {
            // The set is capped at 256 chunks, and lifts in the same chunk add only one entry.
            if (be.kind() == MoverKind.LIFT && result.size() < 256)
                result.add(ChunkPos.containing(be.getBlockPos()).pack());
        }
        return result;
    }
    public static void send(ServerPlayer player) {
        RailWatchPacket packet = new RailWatchPacket(
            player.level().dimension().identifier(), wanted(player.level(), player.getEyePosition()));
        // put returns the previous packet, so an unchanged one is skipped and the first call
        // always sends.
        if (!packet.equals(SENT.put(player, packet)))
            Platform.sendRailWatch(player, packet);
    }

    private static final Map<Level, Set<Long>> CLIENT = new WeakHashMap<>();
    private static final Map<ServerPlayer, RailWatchPacket> SENT = new WeakHashMap<>();

    private RailSubscriptions() {
    }
}
