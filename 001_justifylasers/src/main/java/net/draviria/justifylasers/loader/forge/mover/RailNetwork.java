/*
 * Keeps a per-world registry of rail emitter block entities, checks whether two emitters form a
 * rail, and picks the nearest free rail for a mover. Moving platforms hold their chunks loaded
 * with expiring region tickets, and lifts are also stored in per-level storage so that wakeNear
 * can load, wake and re-track them when a player comes near. track and remove keep the registry up
 * to date, and find prunes stale entries from it as it scans.
 */
package net.draviria.justifylasers.loader.forge.mover;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.forge.block.RailEmitterBlock;
import net.draviria.justifylasers.loader.forge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.RailStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public final class RailNetwork {
  /**
   * The outer map is synchronized and weak on the level, so a dropped level's registry can be
   * collected. The inner HashMap is not synchronized, and it holds weak references so that a
   * removed emitter is not kept alive.
   */
  private static final Map<Level, Map<BlockPos, WeakReference<RailEmitterBlockEntity>>>
      WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * Tickets are keyed by the platform's block position and expire after 40 ticks unless they are
   * refreshed, which the 10-tick idle refresh in keep does well before then.
   */
  private static final TicketType<BlockPos> TICKET =
      TicketType.create("justify_rail", Comparator.comparingLong(BlockPos::asLong), 40);

  // Keeps the chunks of a moving platform and its rails loaded while a player is close enough.
  public static void keep(MoverBlockEntity be, BlockPos next) {
    if (!(be.getLevel() instanceof ServerLevel world) || be.railA() == null || world.players().isEmpty())
      return;
    // Squared distances are compared, so 160 blocks becomes 25600. Either the deck center within
    // 160 blocks or the root block within 128 blocks is enough.
    if (world.players()
        .stream()
        .noneMatch(p -> p.position().distanceToSqr(be.center()) < 160.0 * 160.0
            || p.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) < 128.0 * 128.0))
      return;
    // Idle platforms only refresh their tickets every 10 ticks.
    if (next == null && !be.moving() && world.getGameTime() % 10L != 0L)
      return;
    // The set merges positions that share a chunk, so each chunk gets one ticket call.
    HashSet<ChunkPos> chunks = new HashSet<>();
    chunks.add(new ChunkPos(be.getBlockPos()));
    chunks.add(new ChunkPos(be.railA()));
    chunks.add(new ChunkPos(be.railB()));
    if (next != null)
      chunks.add(new ChunkPos(next));
    chunks.add(new ChunkPos(BlockPos.containing(be.center())));
    // Radius 2 around each chunk. The ticket value is the platform's root, so tickets from
    // different platforms stay separate.
    for (ChunkPos chunk : chunks)
      world.getChunkSource().addRegionTicket(TICKET, chunk, 2, be.getBlockPos());
  }

  /**
   * Only lifts with a rail are stored. The storage is marked dirty only when the recorded deck
   * chunk actually changed, so repeated calls do not force saves.
   */
  public static void remember(MoverBlockEntity be) {
    if (be.kind() != MoverKind.LIFT || be.railA() == null || !(be.getLevel() instanceof ServerLevel w))
      return;
    RailStorage storage = RailStorage.get(w);
    if (storage.data.put(be.getBlockPos(), new ChunkPos(BlockPos.containing(be.center()))))
      storage.setDirty();
  }

  public static void forget(Level world, BlockPos root) {
    if (world instanceof ServerLevel w) {
      RailStorage storage = RailStorage.get(w);
      if (storage.data.remove(root))
        storage.setDirty();
    }
  }

  // Loads and wakes stored lifts near the player; entries without a lift are dropped.
  public static void wakeNear(ServerPlayer player) {
    ServerLevel w = player.serverLevel();
    RailStorage storage = RailStorage.get(w);
    // nearby returns a fresh set, so removing stale entries inside the loop does not disturb the
    // iteration.
    for (BlockPos root : storage.data.nearby(player.chunkPosition())) {
      // Loads the chunk first, so that getBlockEntity can find the lift.
      w.getChunk(root);
      if (w.getBlockEntity(root) instanceof MoverBlockEntity be && be.kind() == MoverKind.LIFT) {
        be.wake();
        keep(be, null);
        MovingPlatforms.track(be);
      } else if (storage.data.remove(root))
        storage.setDirty();
    }
  }

  /**
   * a and b are the emitter positions, and start and end are the world points the mover travels
   * between.
   */
  public record Track(BlockPos a, BlockPos b, Vec3 start, Vec3 end) {}

  public static void track(RailEmitterBlockEntity be) {
    if (be.getLevel() == null || be.isRemoved())
      return;
    Map<BlockPos, WeakReference<RailEmitterBlockEntity>> m = WORLDS.computeIfAbsent(be.getLevel(),w -> new HashMap<>());
    WeakReference<RailEmitterBlockEntity> old = m.get(be.getBlockPos());
    // Replaces the entry only when it points elsewhere, which avoids a new reference on every
    // call.
    if (old == null || old.get() != be)
      m.put(be.getBlockPos(), new WeakReference<>(be));
  }

  public static void remove(RailEmitterBlockEntity be) {
    Map<BlockPos, WeakReference<RailEmitterBlockEntity>> m = WORLDS.get(be.getLevel());
    if (m != null) {
      WeakReference<RailEmitterBlockEntity> r = m.get(be.getBlockPos());
      // Removes the entry only if it still points to this instance, so that an old entity cannot
      // evict its replacement at the same position.
      if (r != null && r.get() == be)
        m.remove(be.getBlockPos());
    }
  }

  /**
   * Squared distance must lie between 16 and 16384, that is 4 to 128 blocks. Blocks 3 apart give
   * 9, which returns false.
   */
  public static boolean distance(BlockPos a, BlockPos b) {
    double d = a.distSqr(b);
    return d >= 16.0 && d <= 128.0 * 128.0;
  }

  public static RailEmitterBlockEntity emitter(Level w, BlockPos p) {
    return p != null && w.hasChunkAt(p) && w.getBlockEntity(p) instanceof RailEmitterBlockEntity be ? be : null;
  }

  /**
   * For node (10,64,5) this gives (10.5,65.25,5.5).
   */
  public static Vec3 point(BlockPos node) {
    return Vec3.atBottomCenterOf(node).add(0.0, 1.25, 0.0);
  }

  public static boolean routed(Level w, BlockPos a, BlockPos b) {
    RailEmitterBlockEntity first = emitter(w, a), second = emitter(w, b);
    // Both ends must be routed and link to each other in both directions.
    return first != null && second != null && first.routed() && second.routed() && b.equals(first.next())
        && a.equals(second.previous()) && distance(a, b);
  }

  // A rail is either a routed link or two facing emitters on the same level, 5 to 128 blocks apart.
  public static boolean valid(Level w, BlockPos a, BlockPos b) {
    if (a != null && b != null && routed(w, a, b))
      return true;
    RailEmitterBlockEntity first = emitter(w, a), second = emitter(w, b);
    // An emitter that is routed but not part of this routed link cannot form a facing pair.
    if (first != null && first.routed() || second != null && second.routed())
      return false;
    if (a == null || b == null || a.getY() != b.getY() || !w.hasChunkAt(a) || !w.hasChunkAt(b))
      return false;
    BlockState sa = w.getBlockState(a), sb = w.getBlockState(b);
    if (!(sa.getBlock() instanceof RailEmitterBlock) || !(sb.getBlock() instanceof RailEmitterBlock))
      return false;
    // Walking the Manhattan distance along a's facing must land exactly on b. For example,
    // a=(0,64,0) facing east and b=(10,64,0) face each other when b faces west.
    Direction direction = (Direction) sa.getValue((Property) RailEmitterBlock.FACING);
    int distance = a.distManhattan(b);
    return distance >= 5 && distance <= 128 && a.relative(direction, distance).equals(b)
        && sb.getValue((Property) RailEmitterBlock.FACING) == direction.getOpposite();
  }

  // Picks the closest free rail whose start lies at the device's height within 2.5 blocks.
  public static Track find(MoverBlockEntity device) {
    Level w = device.getLevel();
    Map<BlockPos, WeakReference<RailEmitterBlockEntity>> emitters = WORLDS.get(w);
    if (emitters == null)
      return null;
    // Sits one block past the device's corner on x and z, and 0.25 above its base.
    Vec3 center = Vec3.atBottomCenterOf(device.getBlockPos()).add(0.5, 0.25, 0.5);
    Track best = null;
    double score = Double.POSITIVE_INFINITY;
    for (Iterator<WeakReference<RailEmitterBlockEntity>> it = emitters.values().iterator(); it.hasNext();) {
      RailEmitterBlockEntity be = it.next().get();
      if (be == null || be.isRemoved() || !w.hasChunkAt(be.getBlockPos())
          || w.getBlockEntity(be.getBlockPos()) != be) {
        // Drops entries whose entity was collected, removed, unloaded or replaced.
        it.remove();
        continue;
      }
      if (!valid(w, be.getBlockPos(), be.partner()))
        continue;
      // Skips rails already driven by another mover.
      MoverBlockEntity controller = MovingPlatforms.controller(w, be.getBlockPos());
      if (controller != null && controller != device)
        continue;
      // Unrouted rails are inset 2 blocks at each end, pulling both start and end inward from the
      // emitters along the facing.
      Vec3 start = be.routed() ? point(be.getBlockPos())
          : be.beamOrigin().add(Vec3.atLowerCornerOf(be.facing().getNormal()).scale(2.0));
      Vec3 end = be.routed() ? point(be.partner())
          : Vec3.atBottomCenterOf(be.partner()).add(0.0, 0.25, 0.0)
              .subtract(Vec3.atLowerCornerOf(be.facing().getNormal()).scale(2.0));
      double distance = start.distanceToSqr(center);
      // Heights must match within 0.01, and 6.25 is 2.5 squared. The strict less-than keeps the
      // first rail found on a tie.
      if (Math.abs(start.y - center.y) < 0.01 && distance <= 6.25 && distance < score) {
        best = new Track(be.getBlockPos(), be.partner(), start, end);
        score = distance;
      }
    }
    return best;
  }

  private RailNetwork() {}
}
