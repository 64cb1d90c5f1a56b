/*
 * Keeps a server-side graph of paired Antline endpoints for each level. Players click two
 * endpoints to join them along a face route from AntlineRoute. Block changes in indexed chunks
 * mark routes dirty, and the per-level tick re-routes a few dirty links each tick. Endpoint ticks
 * check their support, drop edges whose loaded partner lacks the shared id, and set each
 * component's active flag from AntlinePower once per game tick. All of this goes through one State
 * per level, which holds pending clicks, the chunk index, the dirty queue and the last propagation
 * times.
 */
package net.draviria.justifylasers.antline;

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

import net.draviria.justifylasers.block.AntlineBlock;
import net.draviria.justifylasers.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.network.AntlinePreviewPacket;
import net.draviria.justifylasers.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Server-side network graph, sparse cell authorization, pairing and propagation. */
public final class AntlineNetwork {
	/** Maximum endpoints in one connected network. */
	public static final int MAX_ENDPOINTS = 128;
	/**
	 * Weak keys let a level's State be collected once the level itself is gone. The synchronized
	 * wrapper covers only calls on this map, not the State objects inside it.
	 */
	private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * A player's first selected endpoint and the game time it was chosen; entries older than 12000
	 * ticks are purged.
	 */
	private record Pending(BlockPos pos, long time) {
	}

	/** Per-dimension graph state. */
	private static final class State {
		/**
		 * Keyed by player UUID, so each player has at most one pending endpoint per level.
		 */
		final Map<UUID, Pending> pending = new HashMap<>();
		/**
		 * The connection list each endpoint had when last indexed; tick() compares against it to
		 * notice reloads or outside changes.
		 */
		final Map<BlockPos, List<AntlineBlockEntity.Connection>> registered = new HashMap<>();
		/**
		 * Packed chunk coordinates mapped to the positions of source endpoints whose link box or
		 * route touches that chunk.
		 */
		final Map<Long, Set<BlockPos>> watch = new HashMap<>();
		/**
		 * Source endpoints whose routes are checked face by face and queued for re-routing;
		 * insertion order decides which ones tick(ServerLevel) handles first.
		 */
		final Set<BlockPos> dirty = new LinkedHashSet<>();
		/**
		 * Game time of each endpoint's last propagation, so a component is powered once per tick;
		 * changed() clears it to force a fresh pass.
		 */
		final Map<BlockPos, Long> updated = new HashMap<>();
	}

	private static State state(Level w) {
		return WORLDS.computeIfAbsent(w, k -> new State());
	}

	/**
	 * Returns null for a null position, an unloaded chunk or any other block entity, so lookups
	 * never reach into unloaded chunks.
	 */
	private static AntlineBlockEntity get(Level w, BlockPos p) {
		return p != null && w.hasChunkAt(p) && w.getBlockEntity(p) instanceof AntlineBlockEntity be ? be : null;
	}

	/**
	 * A face can carry a link only if both blocks are loaded, the cell is inside the world border,
	 * the support is sturdy on that side, the cell is an Antline or has no collision, and it holds
	 * no fluid.
	 */
	public static boolean exposed(Level w, AntlineRoute.Face f) {
		if (!w.hasChunkAt(f.support()) || !w.hasChunkAt(f.cell()) || !w.getWorldBorder().isWithinBounds(f.cell())) return false;
		BlockState support = w.getBlockState(f.support()), cell = w.getBlockState(f.cell());
		return support.isFaceSturdy(w, f.support(), f.side()) && (cell.getBlock() instanceof AntlineBlock || cell.getCollisionShape(w, f.cell()).isEmpty()) && w.getFluidState(f.cell()).isEmpty();
	}

	/**
	 * A refused player gets no message. Otherwise the first click stores a pending endpoint, and a
	 * second click on another endpoint pairs the two if ownership, size and route checks pass.
	 */
	public static void use(AntlineBlockEntity be, Player p, boolean disconnect) {
		Level w = be.getLevel();
		if (w == null || w.isClientSide() || !p.mayBuild() || !w.mayInteract(p, be.getBlockPos()) || !allowed(be, p)) return;
		// allowed() has already passed, so this only claims an unowned endpoint or re-asserts the
		// clicker's ownership.
		be.own(p.getUUID());
		State s = state(w);
		s.pending.entrySet().removeIf(e -> w.getGameTime() - e.getValue().time > 12000);

		if (disconnect) {
			remove(w, be.getBlockPos());
			s.pending.remove(p.getUUID());
			preview(p, null);
			message(p, "disconnected");
			return;
		}

		Pending pending = s.pending.remove(p.getUUID());
		AntlineBlockEntity first = pending == null ? null : get(w, pending.pos);
		// A stale selection, whose block is gone, is this same block, or is no longer allowed for
		// the player, is treated as a fresh first click.
		if (first == null || first == be || !allowed(first, p) || !w.mayInteract(p, first.getBlockPos())) {
			// Start, or replace, the pending endpoint of this player.
			if (s.pending.size() >= MAX_ENDPOINTS) s.pending.remove(s.pending.keySet().iterator().next());
			s.pending.put(p.getUUID(), new Pending(be.getBlockPos(), w.getGameTime()));
			preview(p, be.getBlockPos());
			message(p, "start");
			return;
		}
		if (first.connections().stream().anyMatch(edge -> edge.partner().equals(be.getBlockPos()))) {
			// Reconnecting an already-paired endpoint is idempotent; it must not
			// destroy its established route.
			preview(p, null);
			message(p, "connected");
			return;
		}

		// Union of both components, so endpoints already in one network count once; components of
		// 100 and 30 give 130 and are refused.
		Set<BlockPos> combined = new HashSet<>();
		for (AntlineBlockEntity node : component(first, false)) combined.add(node.getBlockPos());
		for (AntlineBlockEntity node : component(be, false)) combined.add(node.getBlockPos());
		if (!first.room() || !be.room() || combined.size() > MAX_ENDPOINTS) {
			preview(p, null);
			message(p, "limit");
			return;
		}
		// The route starts at the first endpoint's face and ends at the second's.
		List<AntlineRoute.Face> path = AntlineRoute.find(first.face(), be.face(), f -> exposed(w, f));
		if (path.isEmpty()) {
			// Keep the selected guide visible; the missing route is the feedback.
			s.pending.put(p.getUUID(), new Pending(first.getBlockPos(), w.getGameTime()));
			preview(p, first.getBlockPos());
			message(p, "no_route");
			return;
		}
		// Both ends store the same random id, and the first end becomes the source, which alone
		// drives indexing and re-routing.
		UUID id = UUID.randomUUID();
		first.pair(id, be.getBlockPos(), true, path);
		be.pair(id, first.getBlockPos(), false, path);
		// Both ends are re-indexed so that registered matches their new connection lists.
		watch(s, first);
		watch(s, be);
		preview(p, null);
		message(p, "connected");
	}

	/**
	 * A null position clears the client preview; only server players receive the packet.
	 */
	private static void preview(Player player, BlockPos pos) {
		if (player instanceof ServerPlayer server)
			Platform.sendAntlinePreview(server, new AntlinePreviewPacket(player.level().dimension().identifier(), pos));
	}

	/**
	 * Unowned endpoints are open to everyone; owned ones only to the owner or a game master.
	 */
	private static boolean allowed(AntlineBlockEntity be, Player p) {
		return be.owner() == null || be.owner().equals(p.getUUID())
				|| p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
	}

	private static void message(Player p, String key) {
		p.sendOverlayMessage(Component.translatable("message.justify_portal_gun.antline." + key));
	}

	/**
	 * Each partner first drops the shared id and is re-indexed; then this endpoint is unindexed
	 * and cleared. Any pending selection on this position is removed and its player's preview
	 * cleared.
	 */
	public static void remove(Level w, BlockPos pos) {
		AntlineBlockEntity be = get(w, pos);
		if (be == null) return;
		State s = state(w);
		// Remove both graph directions and both watch indexes. A broken partner is
		// therefore never traversed as a zombie vertex.
		for (AntlineBlockEntity.Connection edge : be.connections()) {
			AntlineBlockEntity other = get(w, edge.partner());
			// An unloaded partner keeps its edge until its own tick finds this end loaded without
			// the id.
			if (other != null && other.connection(edge.id()) != null) {
				other.disconnect(edge.id());
				watch(s, other);
			}
		}
		unwatch(s, pos);
		be.clear();
		s.pending.entrySet().removeIf(entry -> {
			if (!entry.getValue().pos.equals(pos)) return false;
			Player player = w.getPlayerByUUID(entry.getKey());
			if (player != null) preview(player, null);
			return true;
		});
	}

	/**
	 * Scans every indexed chunk set; empty sets are removed so changed() can return early.
	 */
	private static void unwatch(State s, BlockPos pos) {
		s.registered.remove(pos);
		s.dirty.remove(pos);
		s.updated.remove(pos);
		s.watch.values().forEach(set -> set.remove(pos));
		s.watch.values().removeIf(Set::isEmpty);
	}

	/**
	 * Rebuilds from scratch; only source edges go into watch, so a receiving end is only recorded
	 * in registered.
	 */
	private static void watch(State s, AntlineBlockEntity be) {
		unwatch(s, be.getBlockPos());
		if (be.connections().isEmpty()) return;
		s.registered.put(be.getBlockPos(), be.connections());
		for (AntlineBlockEntity.Connection edge : be.connections()) {
			if (!edge.source()) continue;
			BlockPos a = be.getBlockPos(), b = edge.partner();
			// Index every chunk of the endpoints' bounding box plus a margin, and
			// additionally every chunk the route passes through.
			final int margin = 8;
			// Arithmetic shift floors negatives: with ends at x=0 and x=40, chunks run from
			// (-8)>>4 = -1 to 48>>4 = 3, five columns.
			for (int x = (Math.min(a.getX(), b.getX()) - margin) >> 4; x <= (Math.max(a.getX(), b.getX()) + margin) >> 4; x++)
				for (int z = (Math.min(a.getZ(), b.getZ()) - margin) >> 4; z <= (Math.max(a.getZ(), b.getZ()) + margin) >> 4; z++)
					s.watch.computeIfAbsent(ChunkPos.pack(x, z), k -> new HashSet<>()).add(a);
			for (AntlineRoute.Face f : edge.route()) s.watch.computeIfAbsent(ChunkPos.pack(f.support()), k -> new HashSet<>()).add(a);
		}
	}

	/** Marks the links indexed for the changed block's chunk for revalidation. */
	public static void changed(Level w, BlockPos p, BlockState next) {
		if (w.isClientSide()) return;
		State s = WORLDS.get(w);
		if (s == null) return;
		Set<BlockPos> links = s.watch.get(ChunkPos.pack(p));
		if (links == null || links.isEmpty()) return;
		// Reads the state still stored, so this must run before next is applied; afterwards old
		// equals next and nothing is marked.
		BlockState old = w.getBlockState(p);
		// Ignore updates that keep the block, its fluid and its collision shape.
		if (old == next) return;
		if (old.getBlock() == next.getBlock() && old.getFluidState() == next.getFluidState()
				&& old.getCollisionShape(w, p).toAabbs().equals(next.getCollisionShape(w, p).toAabbs())) return;
		// Marks every source indexed for the chunk, not only routes through p.
		s.dirty.addAll(links);
		s.updated.clear();
	}

	private static boolean usable(AntlineBlockEntity be, AntlineBlockEntity.Connection edge) {
		if (edge.route().isEmpty() || !be.loaded(edge)) return false;
		State s = state(be.getLevel());
		// Dirtiness is keyed by the source position, so both ends of a link consult the same flag.
		BlockPos origin = edge.source() ? be.getBlockPos() : edge.partner();
		// Only routes marked dirty are checked face by face.
		if (s.dirty.contains(origin)) for (AntlineRoute.Face f : edge.route()) if (!exposed(be.getLevel(), f)) return false;
		return true;
	}

	/** Bounded BFS over reciprocal connections from one vertex. */
	public static List<AntlineBlockEntity> component(AntlineBlockEntity start, boolean requireRoute) {
		LinkedHashMap<BlockPos, AntlineBlockEntity> result = new LinkedHashMap<>();
		ArrayDeque<AntlineBlockEntity> queue = new ArrayDeque<>();
		queue.add(start);
		result.put(start.getBlockPos(), start);
		// The result never exceeds MAX_ENDPOINTS: once it is full, the next new vertex returns the
		// collection at once.
		while (!queue.isEmpty() && result.size() <= MAX_ENDPOINTS) {
			AntlineBlockEntity be = queue.removeFirst();
			for (AntlineBlockEntity.Connection edge : be.connections()) {
				if (requireRoute && !usable(be, edge)) continue;
				AntlineBlockEntity other = get(be.getLevel(), edge.partner());
				if (other == null) continue;
				AntlineBlockEntity.Connection reciprocal = other.connection(edge.id());
				// An edge counts only if the partner holds the same id pointing back here.
				if (reciprocal == null || !reciprocal.partner().equals(be.getBlockPos()) || result.containsKey(other.getBlockPos()))
					continue;
				if (result.size() == MAX_ENDPOINTS) return List.copyOf(result.values());
				result.put(other.getBlockPos(), other);
				queue.add(other);
			}
		}
		return List.copyOf(result.values());
	}

	public static void tick(AntlineBlockEntity be) {
		Level w = be.getLevel();
		if (w == null || w.isClientSide()) return;
		if (!exposed(w, be.face())) {
			// An invalid support removes the whole device.
			w.destroyBlock(be.getBlockPos(), true);
			return;
		}
		State s = state(w);
		if (be.connections().isEmpty()) {
			// An unpaired endpoint cannot be the root of a propagation pass.
			be.active(false);
			return;
		}
		// Mismatch re-indexes this endpoint and queues its routes for checking.
		if (!be.connections().equals(s.registered.get(be.getBlockPos()))) {
			// Chunk reload or an external graph mutation; indexes are never trusted blindly.
			watch(s, be);
			s.dirty.add(be.getBlockPos());
		}
		for (AntlineBlockEntity.Connection edge : be.connections()) {
			// An unloaded partner is ambiguous rather than evidence of a break. Only a
			// loaded endpoint without the reciprocal identifier is authoritative.
			if (!w.hasChunkAt(edge.partner())) continue;
			AntlineBlockEntity other = get(w, edge.partner());
			if (other == null || other.connection(edge.id()) == null) {
				be.disconnect(edge.id());
				watch(s, be);
			}
		}
		// Process each connected component once per game tick.
		if (Objects.equals(s.updated.get(be.getBlockPos()), w.getGameTime())) return;
		HashSet<BlockPos> processed = new HashSet<>();
		// Roots come from the unchecked component, while each root's power covers only its
		// route-checked part, so a broken route splits one pairing graph into separately powered
		// parts.
		for (AntlineBlockEntity root : component(be, false)) {
			if (processed.contains(root.getBlockPos())) continue;
			List<AntlineBlockEntity> nodes = component(root, true);
			boolean power = AntlinePower.powered(root);
			for (AntlineBlockEntity node : nodes) {
				processed.add(node.getBlockPos());
				s.updated.put(node.getBlockPos(), w.getGameTime());
				node.active(power);
			}
		}
		// Every 40 game ticks, queue unusable source routes for re-routing as a fallback.
		if (w.getGameTime() % 40 == 0 && be.connections().stream().anyMatch(e -> e.source() && !usable(be, e)))
			s.dirty.add(be.getBlockPos());
	}

	/** Drain a tiny deterministic re-route budget each server tick. */
	public static void tick(ServerLevel w) {
		State s = WORLDS.get(w);
		if (s == null) return;
		int budget = 2;
		// Iterates a copy because watch() and unwatch() modify dirty.
		for (BlockPos p : new ArrayList<>(s.dirty)) {
			// At most two endpoints are re-routed per server tick; the rest stay queued in order.
			if (budget-- <= 0) break;
			s.dirty.remove(p);
			AntlineBlockEntity be = get(w, p);
			if (be == null) {
				unwatch(s, p);
				continue;
			}
			for (AntlineBlockEntity.Connection edge : be.connections()) {
				if (!edge.source()) continue;
				AntlineBlockEntity other = get(w, edge.partner());
				if (other != null && other.connection(edge.id()) != null) {
					List<AntlineRoute.Face> path = AntlineRoute.find(be.face(), other.face(), f -> exposed(w, f));
					// An empty path is stored when no route exists, which makes usable() false for
					// that edge.
					be.route(edge.id(), path);
					other.route(edge.id(), path);
				}
			}
			watch(s, be);
		}
		// Every 200 ticks, drops expired selections, indexes of vanished endpoints, and update
		// stamps older than 2 ticks.
		if (w.getGameTime() % 200 == 0) {
			s.pending.entrySet().removeIf(e -> w.getGameTime() - e.getValue().time > 12000);
			for (BlockPos p : new ArrayList<>(s.registered.keySet())) if (get(w, p) == null) unwatch(s, p);
			s.updated.entrySet().removeIf(e -> w.getGameTime() - e.getValue() > 2);
		}
	}

	private AntlineNetwork() {
	}
}
