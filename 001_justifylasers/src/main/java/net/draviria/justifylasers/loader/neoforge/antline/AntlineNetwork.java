/*
 * Keeps track of links between antline endpoints, separately for each level. A player picks one
 * endpoint and then a second one. A route is searched over exposed faces between them, and both
 * endpoints store a connection with a shared id. The per-level State holds pending selections,
 * chunk watches for each link's area and route, source endpoints waiting for a route rebuild, and
 * markers for which endpoints were updated in the current tick. A block change in a watched chunk
 * marks the link sources there as dirty, and the server-level tick rebuilds at most two dirty
 * sources per call. Each endpoint's own tick drops broken links and sets the active flag for every
 * live sub-network, using AntlinePower.
 */
package net.draviria.justifylasers.loader.neoforge.antline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.block.AntlineBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.loader.neoforge.network.AntlinePreviewPacket;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class AntlineNetwork {
  /**
   * Limits both how many endpoints component collects and how many pending selections a level
   * keeps.
   */
  public static final int MAX_ENDPOINTS = 128;
  /**
   * The weak keys let a level's state go away once the level itself is no longer referenced. The
   * synchronized wrapper guards calls on this map only, not on the State objects inside it.
   */
  private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * A player's first chosen endpoint and the game time of that choice, which is checked against
   * the 12000-tick expiry.
   */
  private record Pending(BlockPos pos, long time) {
  }

  /**
   * Holds the following per level. pending is keyed by player UUID. registered is the connection
   * list that watch last saw, and tick compares it to notice changes. watch maps packed chunk
   * positions to source endpoints. dirty lists sources waiting for a route rebuild, and its
   * insertion order decides which get rebuilt first. updated records the game time at which each
   * endpoint's active flag was last set.
   */
  private static final class State {
    final Map<UUID, Pending> pending = new HashMap<>();
    final Map<BlockPos, List<AntlineBlockEntity.Connection>> registered = new HashMap<>();
    final Map<Long, Set<BlockPos>> watch = new HashMap<>();
    final Set<BlockPos> dirty = new LinkedHashSet<>();
    final Map<BlockPos, Long> updated = new HashMap<>();
  }
  /**
   * Creates the state when it is first needed. changed and tick(ServerLevel) use WORLDS.get
   * instead, so levels that never had links get no state.
   */
  private static State state(Level level) { return WORLDS.computeIfAbsent(level, ignored -> new State()); }

  /**
   * Returns null for a null position, an unloaded chunk or another kind of block entity, so
   * callers treat all three as a missing endpoint without loading the chunk.
   */
  private static AntlineBlockEntity get(Level level, BlockPos pos) {
    return pos != null && level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof AntlineBlockEntity be ? be : null;
  }

  /**
   * A face counts as exposed only when both of its blocks are loaded, the cell is inside the world
   * border, the support's side is sturdy, and the cell is either an antline block or has no
   * collision shape and holds no fluid. This same test serves as the route predicate and as the
   * endpoint survival check.
   */
  public static boolean exposed(Level level, AntlineRoute.Face face) {
    if (!level.hasChunkAt(face.support()) || !level.hasChunkAt(face.cell()) || !level.getWorldBorder().isWithinBounds(face.cell())) return false;
    BlockState support = level.getBlockState(face.support());
    BlockState cell = level.getBlockState(face.cell());
    return support.isFaceSturdy(level, face.support(), face.side())
        && (cell.getBlock() instanceof AntlineBlock || cell.getCollisionShape(level, face.cell()).isEmpty())
        && level.getFluidState(face.cell()).isEmpty();
  }

  /**
   * Pairing takes two uses. The first use stores a pending selection, and a use on a different
   * endpoint then tries to link the two. The player takes ownership of be after the permission
   * checks pass, even when the use only starts or disconnects.
   */
  public static void use(AntlineBlockEntity be, Player player, boolean disconnect) {
    Level level = be.getLevel();
    if (level == null || level.isClientSide() || !player.mayBuild()
        || !level.mayInteract(player, be.getBlockPos()) || !allowed(be, player)) return;
    be.own(player.getUUID());
    State state = state(level);
    // Drop pending selections older than 12000 ticks.
    state.pending.entrySet().removeIf(entry -> level.getGameTime() - entry.getValue().time > 12000L);
    if (disconnect) {
      remove(level, be.getBlockPos());
      state.pending.remove(player.getUUID());
      preview(player, null);
      message(player, "disconnected");
      return;
    }
    Pending pending = state.pending.remove(player.getUUID());
    AntlineBlockEntity first = pending == null ? null : get(level, pending.pos);
    // With no valid earlier choice, this endpoint becomes the new pending selection. That covers
    // no choice at all, an expired or unloaded one, the same block, or one the player may no
    // longer use.
    if (first == null || first == be || !allowed(first, player) || !level.mayInteract(player, first.getBlockPos())) {
      // Keep the number of pending selections bounded by evicting one entry when full.
      if (state.pending.size() >= MAX_ENDPOINTS) state.pending.remove(state.pending.keySet().iterator().next());
      state.pending.put(player.getUUID(), new Pending(be.getBlockPos(), level.getGameTime()));
      preview(player, be.getBlockPos());
      message(player, "start");
      return;
    }
    // The two endpoints are already linked.
    if (first.connections().stream().anyMatch(edge -> edge.partner().equals(be.getBlockPos()))) {
      preview(player, null);
      message(player, "connected");
      return;
    }
    // Positions from both components go into one set, so shared endpoints count once. For example,
    // 100 plus 30 distinct endpoints gives 130, which is above 128, so the result is "limit".
    Set<BlockPos> count = new HashSet<>();
    for (AntlineBlockEntity c : component(first, false)) count.add(c.getBlockPos());
    for (AntlineBlockEntity c : component(be, false)) count.add(c.getBlockPos());
    // The merged network must stay within MAX_ENDPOINTS and both endpoints need a free slot.
    if (!first.room() || !be.room() || count.size() > MAX_ENDPOINTS) {
      preview(player, null); message(player, "limit"); return;
    }
    List<AntlineRoute.Face> route = AntlineRoute.find(first.face(), be.face(), face -> exposed(level, face));
    if (route.isEmpty()) {
      // Keeps the first choice pending, so the player can try again from the same start.
      state.pending.put(player.getUUID(), new Pending(first.getBlockPos(), level.getGameTime()));
      preview(player, first.getBlockPos());
      message(player, "no_route");
      return;
    }
    // Both sides store the same random id. Only the first endpoint gets source=true, so its edge
    // alone drives chunk watching and route rebuilds.
    UUID id = UUID.randomUUID();
    first.pair(id, be.getBlockPos(), true, route);
    be.pair(id, first.getBlockPos(), false, route);
    // Both are registered so that tick sees matching lists. The second endpoint adds no chunk
    // watches because its edge is not a source.
    watch(state, first);
    watch(state, be);
    preview(player, null);
    message(player, "connected");
  }

  /**
   * A null endpoint clears the preview on the client.
   */
  private static void preview(Player player, BlockPos endpoint) {
    if (player instanceof ServerPlayer serverPlayer)
      Platform.sendAntlinePreview(serverPlayer, new AntlinePreviewPacket(player.level().dimension().identifier(), endpoint));
  }

  /**
   * Allowed for unowned endpoints, for the owner, and for players with gamemaster permission.
   */
  private static boolean allowed(AntlineBlockEntity be, Player player) {
    return be.owner() == null || be.owner().equals(player.getUUID()) || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
  }

  /**
   * The key suffixes used are start, connected, disconnected, limit and no_route.
   */
  private static void message(Player player, String key) { player.sendOverlayMessage(Component.translatable("message.justify_portal_gun.antline." + key)); }

  /** Disconnects one endpoint from all of its partners and clears pending selections of it. */
  public static void remove(Level level, BlockPos pos) {
    AntlineBlockEntity be = get(level, pos);
    if (be == null) return;
    State state = state(level);
    for (AntlineBlockEntity.Connection edge : be.connections()) {
      AntlineBlockEntity other = get(level, edge.partner());
      // The partner is re-registered so its registered list matches its shorter connection list.
      if (other != null && other.connection(edge.id()) != null) { other.disconnect(edge.id()); watch(state, other); }
    }
    unwatch(state, pos);
    be.clear();
    // Clears the preview for any player whose pending selection was this endpoint.
    state.pending.entrySet().removeIf(entry -> {
      if (!entry.getValue().pos.equals(pos)) return false;
      Player player = level.getPlayerByUUID(entry.getKey());
      if (player != null) preview(player, null);
      return true;
    });
  }

  /**
   * Dropping empty chunk sets makes changed find null rather than an empty set.
   */
  private static void unwatch(State state, BlockPos pos) {
    state.registered.remove(pos); state.dirty.remove(pos); state.updated.remove(pos);
    state.watch.values().forEach(set -> set.remove(pos));
    state.watch.values().removeIf(Set::isEmpty);
  }

  /**
   * Re-registers from scratch, and only source edges add watches, so each link is watched once
   * under its source position. For example, a source at x=0 and a target at x=40 with a margin of
   * 8 cover chunk x -8>>4=-1 through 48>>4=3, which is five columns.
   */
  private static void watch(State state, AntlineBlockEntity be) {
    unwatch(state, be.getBlockPos());
    if (be.connections().isEmpty()) return;
    state.registered.put(be.getBlockPos(), be.connections());
    for (AntlineBlockEntity.Connection edge : be.connections()) {
      if (!edge.source()) continue;
      BlockPos source = be.getBlockPos();
      BlockPos target = edge.partner();
      // Watch every chunk touched by the link's bounding box, widened by a margin.
      int expansion = 8;
      for (int x = (Math.min(source.getX(), target.getX()) - expansion) >> 4;
           x <= (Math.max(source.getX(), target.getX()) + expansion) >> 4; x++) {
        for (int z = (Math.min(source.getZ(), target.getZ()) - expansion) >> 4;
             z <= (Math.max(source.getZ(), target.getZ()) + expansion) >> 4; z++)
          state.watch.computeIfAbsent(ChunkPos.pack(x, z), c -> new HashSet<>()).add(source);
      }
      // A route can leave the bounding box, so the chunk of every route support is also watched.
      for (AntlineRoute.Face support : edge.route())
        state.watch.computeIfAbsent(ChunkPos.pack(support.support()), c -> new HashSet<>()).add(source);
    }
  }

  /**
   * The current block in the level is compared with next. When it changes, every source watching
   * this chunk is marked dirty, and all update markers are cleared.
   */
  public static void changed(Level level, BlockPos pos, BlockState next) {
    if (level.isClientSide()) return;
    State state = WORLDS.get(level);
    if (state == null) return;
    // Only changes in chunks watched by some link can affect a route.
    Set<BlockPos> affected = state.watch.get(ChunkPos.pack(pos));
    if (affected == null || affected.isEmpty()) return;
    BlockState old = level.getBlockState(pos);
    // Ignore changes that keep the block, its fluid and its collision shape.
    if (old == next || (old.getBlock() == next.getBlock() && old.getFluidState() == next.getFluidState()
        && old.getCollisionShape(level, pos).toAabbs().equals(next.getCollisionShape(level, pos).toAabbs()))) return;
    state.dirty.addAll(affected);
    // Clearing the markers makes the next endpoint tick recompute every network instead of
    // skipping it.
    state.updated.clear();
  }

  /**
   * A clean source's stored route is trusted without checks. Only a dirty source has each face
   * tested again, so a blocked route counts as broken before its rebuild.
   */
  private static boolean usable(AntlineBlockEntity be, AntlineBlockEntity.Connection edge) {
    if (edge.route().isEmpty() || !be.loaded(edge)) return false;
    State state = state(be.getLevel());
    BlockPos source = edge.source() ? be.getBlockPos() : edge.partner();
    if (!state.dirty.contains(source)) return true;
    // A route is only rechecked while its source is marked dirty.
    for (AntlineRoute.Face face : edge.route()) if (!exposed(be.getLevel(), face)) return false;
    return true;
  }

  /** Collects the endpoints reachable from start over reciprocal connections, up to MAX_ENDPOINTS. */
  public static List<AntlineBlockEntity> component(AntlineBlockEntity start, boolean live) {
    // An edge is followed only when the partner stores the same id and points back to the current
    // endpoint. With live set, the edge must also be usable.
    LinkedHashMap<BlockPos, AntlineBlockEntity> found = new LinkedHashMap<>();
    ArrayDeque<AntlineBlockEntity> queue = new ArrayDeque<>();
    queue.add(start); found.put(start.getBlockPos(), start);
    while (!queue.isEmpty() && found.size() <= MAX_ENDPOINTS) {
      AntlineBlockEntity current = queue.removeFirst();
      for (AntlineBlockEntity.Connection edge : current.connections()) {
        if (live && !usable(current, edge)) continue;
        AntlineBlockEntity partner = get(current.getLevel(), edge.partner());
        if (partner == null) continue;
        AntlineBlockEntity.Connection link = partner.connection(edge.id());
        if (link != null && link.partner().equals(current.getBlockPos()) && !found.containsKey(partner.getBlockPos())) {
          // Stops as soon as the set is full, so the result never holds more than MAX_ENDPOINTS.
          if (found.size() == MAX_ENDPOINTS) return List.copyOf(found.values());
          found.put(partner.getBlockPos(), partner);
          queue.add(partner);
        }
      }
    }
    return List.copyOf(found.values());
  }

  /**
   * Runs for each endpoint in this order: break on a lost face, go inactive with no links,
   * re-register on change, drop unpaired links, set active flags, and re-queue broken source
   * routes.
   */
  public static void tick(AntlineBlockEntity be) {
    Level level = be.getLevel();
    if (level == null || level.isClientSide()) return;
    // Break the endpoint once its face is no longer exposed.
    if (!exposed(level, be.face())) { level.destroyBlock(be.getBlockPos(), true); return; }
    State state = state(level);
    // An endpoint without connections is never active.
    if (be.connections().isEmpty()) { be.active(false); return; }
    // A list that differs from the registered snapshot is re-registered and marked dirty, so its
    // routes get checked again.
    if (!be.connections().equals(state.registered.get(be.getBlockPos()))) { watch(state, be); state.dirty.add(be.getBlockPos()); }
    for (AntlineBlockEntity.Connection edge : be.connections()) {
      // Partners in unloaded chunks are kept; only missing or unpaired ones are disconnected.
      if (!level.hasChunkAt(edge.partner())) continue;
      AntlineBlockEntity partner = get(level, edge.partner());
      if (partner == null || partner.connection(edge.id()) == null) {
        be.disconnect(edge.id());
        watch(state, be);
      }
    }
    // Skip endpoints whose network was already updated this tick.
    if (Objects.equals(state.updated.get(be.getBlockPos()), level.getGameTime())) return;
    // Update each live sub-network of this endpoint's network once.
    Set<BlockPos> updated = new HashSet<>();
    // Splits the whole network of stored links into live sub-networks. Each one takes its power
    // from its first member, and its members get the current time so their own ticks return early.
    for (AntlineBlockEntity component : component(be, false)) {
      if (updated.contains(component.getBlockPos())) continue;
      List<AntlineBlockEntity> ends = component(component, true);
      boolean active = AntlinePower.powered(component);
      for (AntlineBlockEntity candidate : ends) {
        updated.add(candidate.getBlockPos());
        state.updated.put(candidate.getBlockPos(), level.getGameTime());
        candidate.active(active);
      }
    }
    // Periodically re-queue source links whose routes are no longer usable.
    if (level.getGameTime() % 40 == 0 && be.connections().stream().anyMatch(edge -> edge.source() && !usable(be, edge)))
      state.dirty.add(be.getBlockPos());
  }

  /** Rebuilds up to two dirty routes per tick and periodically prunes stale state. */
  public static void tick(ServerLevel level) {
    State state = WORLDS.get(level);
    if (state == null) return;
    // Handles at most two dirty positions per call, and the rest wait for later ticks. Iterating
    // over a copy allows removal during the loop.
    int processed = 0;
    for (BlockPos pos : new ArrayList<>(state.dirty)) {
      if (processed++ >= 2) break;
      state.dirty.remove(pos);
      AntlineBlockEntity be = get(level, pos);
      if (be == null) { unwatch(state, pos); continue; }
      for (AntlineBlockEntity.Connection edge : be.connections()) {
        if (!edge.source()) continue;
        AntlineBlockEntity partner = get(level, edge.partner());
        if (partner == null || partner.connection(edge.id()) == null) continue;
        // An empty result is stored as well, and usable then reports the link as broken until a
        // later rebuild finds a route.
        List<AntlineRoute.Face> fresh = AntlineRoute.find(be.face(), partner.face(), face -> exposed(level, face));
        be.route(edge.id(), fresh);
        partner.route(edge.id(), fresh);
      }
      // Re-registers so the chunks of the new route are watched.
      watch(state, be);
    }
    // Every 200 ticks this expires pending selections, unregisters endpoints that are gone, and
    // drops update markers more than two ticks old.
    if (level.getGameTime() % 200 == 0) {
      // Expire old pending selections.
      state.pending.entrySet().removeIf(entry -> level.getGameTime() - entry.getValue().time > 12000L);
      for (BlockPos pos : new ArrayList<>(state.registered.keySet()))
        if (get(level, pos) == null) unwatch(state, pos);
      // Update markers only matter for the current tick.
      state.updated.entrySet().removeIf(entry -> level.getGameTime() - entry.getValue() > 2L);
    }
  }

  private AntlineNetwork() {}
}
