/*
 * Tells each client which chunks hold nearby lifts. The server gathers lift chunks around a
 * player's eye and sends them in a RailWatchPacket, and the client stores the received set per
 * level for wanted to return.
 */
package net.draviria.justifylasers.mover;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.network.RailWatchPacket;
import net.draviria.justifylasers.platform.Platform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RailSubscriptions {
    private static final Map<Level, Set<Long>> CLIENT = new WeakHashMap<>();
    private static final Map<ServerPlayer, RailWatchPacket> SENT = new WeakHashMap<>();
    public static void receive(Level world, RailWatchPacket packet) {
        // A packet naming a different dimension than this level's is ignored.
        if (world != null && world.dimension().identifier().equals(packet.dimension())) CLIENT.put(world, packet.chunks());
    }
    public static Set<Long> wanted(Level world, Vec3 eye) {
        if (world.isClientSide()) return CLIENT.getOrDefault(world, Set.of());
        LinkedHashSet<Long> result = new LinkedHashSet<>();
        for (MoverBlockEntity be : MovingPlatforms.nearby(world, new AABB(eye, eye).inflate(64)))
            if (be.kind() == MoverKind.LIFT && result.size() < 256) result.add(ChunkPos.containing(be.getBlockPos()).pack());
        return result;
    }
    public static void send(ServerPlayer p) {
        RailWatchPacket packet = new RailWatchPacket(p.level().dimension().identifier(), wanted(p.level(), p.getEyePosition()));
        // SENT.put returns the previous packet, so a packet goes out only when it differs from the
        // last one sent to this player; on the first call the previous value is null, so it always
        // sends.
        if (!packet.equals(SENT.put(p, packet))) Platform.sendRailWatch(p, packet);
    }
    private RailSubscriptions() {}
}
