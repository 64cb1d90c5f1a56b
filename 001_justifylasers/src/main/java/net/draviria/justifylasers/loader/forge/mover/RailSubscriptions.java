/*
 * On the server, builds the set of chunks that hold lifts near a player's eye and sends it to that
 * player. On the client, stores the received set for each level and answers wanted from it. SENT
 * holds the last packet sent to each player, so an unchanged list is not sent again. Both maps are
 * weakly keyed.
 */
package net.draviria.justifylasers.loader.forge.mover;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.forge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.forge.network.RailWatchPacket;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RailSubscriptions {
  private static final Map<Level, Set<Long>> CLIENT = new WeakHashMap<>();
  private static final Map<ServerPlayer, RailWatchPacket> SENT = new WeakHashMap<>();

  public static void receive(Level world, RailWatchPacket packet) {
    // Packets for another dimension are ignored, and the client keeps whatever set it stored last.
    if (world != null && world.dimension().location().equals(packet.dimension()))
      CLIENT.put(world, packet.chunks());
  }

  // Chunks of lifts within 64 blocks of the eye, at most 256; clients use what the server sent.
  public static Set<Long> wanted(Level world, Vec3 eye) {
    if (world.isClientSide)
      return CLIENT.getOrDefault(world, Set.of());
    LinkedHashSet<Long> result = new LinkedHashSet<>();
    // Once 256 chunks are collected, later lifts are skipped. Lifts in an already listed chunk do
    // not count twice, and the LinkedHashSet keeps the order of discovery.
    for (MoverBlockEntity be : MovingPlatforms.nearby(world, new AABB(eye, eye).inflate(64.0)))
      if (be.kind() == MoverKind.LIFT && result.size() < 256)
        result.add(new ChunkPos(be.getBlockPos()).toLong());
    return result;
  }

  // Sends the watch list only when it differs from the last one sent to this player.
  public static void send(ServerPlayer p) {
    RailWatchPacket packet = new RailWatchPacket(p.level().dimension().location(), wanted(p.level(), p.getEyePosition()));
    // put returns the previous packet, which is null on the first call, so the first list is
    // always sent.
    if (!packet.equals(SENT.put(p, packet)))
      Platform.sendRailWatch(p, packet);
  }

  private RailSubscriptions() {}
}
