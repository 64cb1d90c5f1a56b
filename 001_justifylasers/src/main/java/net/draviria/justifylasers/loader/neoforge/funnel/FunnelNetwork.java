/*
 * Keeps funnel state per Level. On the server, registered emitters are routed through portals into
 * spans each tick and the nearby spans are sent to each player. On the client, received packets
 * replace the span list. Both sides index spans by chunk, so at() finds the span enclosing an
 * entity and prefers the one whose axis is closest to the entity's center. Routes are cached per
 * emitter and recomputed when the emitter's start, facing, length or diameter changes, when the
 * portal link list changes, or when a staggered refresh time passes. Speed and reverse are applied
 * to the cached spans on every tick.
 */
package net.draviria.justifylasers.loader.neoforge.funnel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.neoforge.network.FunnelPacket;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.portal.PortalChunkTracking;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server simulation plus a client-side cache of the funnel spans received from the server. */
public final class FunnelNetwork {
    private static final int ROUTE_REFRESH_TICKS = 10;
    /**
     * Weak keys let a level's state be collected once the level itself is no longer referenced.
     */
    private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private static State state(Level level) {
        return WORLDS.computeIfAbsent(level, k -> new State());
    }

    /**
     * Server only; the position is stored immutable so a mutable position cannot change set
     * membership later.
     */
    public static void register(Level level, BlockPos pos) {
        if (!level.isClientSide()) {
            state(level).emitters.add(pos.immutable());
        }
    }

    /**
     * Drops the emitter, its cached route and its spans at once instead of waiting for the next
     * tick.
     */
    public static void unregister(Level level, BlockPos pos) {
        if (level.isClientSide()) {
            return;
        }
        State state = WORLDS.get(level);
        if (state == null) {
            return;
        }
        state.emitters.remove(pos);
        state.routes.remove(pos);
        state.replace(state.fields.stream().filter(span -> !span.source().equals(pos)).toList());
    }

    /**
     * Returns the list stored by replace (List.of or List.copyOf), which is unmodifiable.
     */
    public static List<FunnelSpan> fields(Level level) {
        State state = WORLDS.get(level);
        return state == null ? List.of() : state.fields;
    }

    public static FunnelSpan at(Entity entity) {
        State state = WORLDS.get(entity.level());
        if (state == null) {
            return null;
        }
        FunnelSpan chosen = null;
        double nearest = Double.POSITIVE_INFINITY;
        // Only the entity's own chunk bucket is searched; replace files spans into buckets with a
        // 2-block margin, so spans near chunk edges are still found.
        for (FunnelSpan span : state.buckets.getOrDefault(
                ChunkPos.pack(entity.getBlockX() >> 4, entity.getBlockZ() >> 4),
                List.of())) {
            if (!span.contains(entity.getBoundingBox())) {
                continue;
            }
            double distance = span.radial(entity.getBoundingBox().getCenter()).lengthSqr();
            // The comparison is strict, so on a tie the first span in the bucket wins.
            if (distance < nearest) {
                nearest = distance;
                chosen = span;
            }
        }
        return chosen;
    }

    public static void receive(Level level, FunnelPacket packet) {
        // Ignored on the server and for packets naming a different dimension.
        if (level != null
                && level.isClientSide()
                && level.dimension().identifier().equals(packet.dimension())) {
            state(level).replace(packet.fields());
        }
    }

    public static void tick(ServerLevel level) {
        State state = WORLDS.get(level);
        if (state == null) {
            return;
        }

        ArrayList<FunnelSpan> fields = new ArrayList<>();
        HashSet<BlockPos> live = new HashSet<>();
        List<PortalNetwork.Link> links = PortalNetwork.links(level);
        long now = level.getGameTime();
        // Sorting gives the same order every tick, so the list equality checks in replace and
        // against sent lists are not tripped by iteration order alone.
        state.emitters.stream()
                .sorted(Comparator.comparingLong(BlockPos::asLong))
                .forEach(pos -> {
                    // Unloaded, missing, removed or incomplete emitters stay registered but
                    // produce nothing this tick.
                    if (!level.hasChunkAt(pos)
                            || !(level.getBlockEntity(pos) instanceof FunnelBlockEntity be)
                            || be.isRemoved()
                            || !be.complete()) {
                        return;
                    }
                    // Marked live before the active check, so inactive funnels keep their cached
                    // route.
                    live.add(pos);
                    FunnelSettings settings = be.settings();
                    FunnelSignals signals = be.signals();
                    if (!settings.active(signals)) {
                        return;
                    }
                    Route cached = state.routes.get(pos);
                    Vec3 start = be.start();
                    if (cached == null
                            || !cached.matches(start, be.facing(), settings.length(), be.diameter(), links)
                            || now >= cached.nextRefresh) {
                        // Routed with reversed false and phase 0, because speed and reverse are
                        // applied per tick below rather than stored in the route.
                        List<FunnelSpan> geometry = FunnelRouting.route(level, new FunnelSpan(
                                pos,
                                start,
                                be.facing(),
                                settings.length(),
                                settings.speed(),
                                false,
                                0.0,
                                be.diameter()));
                        cached = new Route(
                                start,
                                be.facing(),
                                settings.length(),
                                be.diameter(),
                                links,
                                geometry,
                                nextRefresh(now, pos));
                        state.routes.put(pos, cached);
                    }
                    // Flipping reverse reuses the cached geometry without routing it again.
                    boolean reversed = settings.reverse(signals);
                    for (FunnelSpan span : cached.spans) {
                        fields.add(new FunnelSpan(
                                span.source(),
                                span.start(),
                                span.facing(),
                                span.length(),
                                settings.speed(),
                                reversed,
                                span.phase(),
                                span.diameter()));
                    }
                });
        // Routes of emitters that were not live this tick are discarded.
        state.routes.keySet().retainAll(live);
        state.replace(fields);

        HashSet<UUID> present = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            present.add(player.getUUID());
            AABB interest = player.getBoundingBox().inflate(128.0);
            List<AABB> areas = PortalChunkTracking.viewAreas(level, player.getEyePosition(), interest);
            // Each player gets the spans that touch their view areas within 128 blocks, capped at
            // 4096 spans.
            List<FunnelSpan> nearby = state.fields.stream()
                    .filter(f -> areas.stream().anyMatch(f.bounds()::intersects))
                    .limit(4096L)
                    .toList();
            Delivery old = state.sent.get(player.getUUID());
            // Resends when nothing was sent yet, when the UUID now maps to a different
            // ServerPlayer object, or when the nearby list changed.
            if (old == null || old.player.get() != player || !nearby.equals(old.fields)) {
                Platform.sendFunnels(player, new FunnelPacket(level.dimension().identifier(), nearby));
                state.sent.put(player.getUUID(), new Delivery(new WeakReference<>(player), nearby));
            }
        }
        // Forgets deliveries for players no longer in this level.
        state.sent.keySet().retainAll(present);
    }

    private static final class State {
        final Set<BlockPos> emitters = new HashSet<>();
        final Map<UUID, Delivery> sent = new HashMap<>();
        final Map<Long, List<FunnelSpan>> buckets = new HashMap<>();
        final Map<BlockPos, Route> routes = new HashMap<>();
        List<FunnelSpan> fields = List.of();

        /**
         * Equal lists skip the copy and the bucket rebuild, which makes unchanged ticks cheap.
         */
        void replace(List<FunnelSpan> next) {
            if (fields.equals(next)) {
                return;
            }
            fields = List.copyOf(next);
            buckets.clear();
            for (FunnelSpan f : fields) {
                // Each span is filed into every chunk column its 2-block-inflated bounds cover: x
                // 14..18 becomes 12..20, which is chunks 0 to 1.
                AABB b = f.bounds().inflate(2.0);
                for (int x = Mth.floor(b.minX) >> 4; x <= Mth.floor(b.maxX) >> 4; x++) {
                    for (int z = Mth.floor(b.minZ) >> 4; z <= Mth.floor(b.maxZ) >> 4; z++) {
                        buckets.computeIfAbsent(ChunkPos.pack(x, z), k -> new ArrayList<>()).add(f);
                    }
                }
            }
        }
    }

    /**
     * Staggers refreshes by position across a 10-tick cycle. With phase 3 and now 47 (current 7),
     * wait = floorMod(−4, 10) = 6, giving 53. When wait is 0, it waits a full 10 ticks.
     */
    private static long nextRefresh(long now, BlockPos pos) {
        int phase = Math.floorMod(pos.asLong(), ROUTE_REFRESH_TICKS);
        int current = Math.floorMod(now, ROUTE_REFRESH_TICKS);
        int wait = Math.floorMod(phase - current, ROUTE_REFRESH_TICKS);
        return now + (wait == 0 ? ROUTE_REFRESH_TICKS : wait);
    }

    /**
     * Records what was last sent to a player; the weak reference does not keep the player object
     * alive.
     */
    private record Delivery(WeakReference<ServerPlayer> player, List<FunnelSpan> fields) {}

    private record Route(
            Vec3 start,
            Direction facing,
            int length,
            int diameter,
            List<PortalNetwork.Link> links,
            List<FunnelSpan> spans,
            long nextRefresh) {

        /**
         * Speed and reverse are left out because they do not affect the routed geometry.
         */
        boolean matches(
                Vec3 start,
                Direction facing,
                int length,
                int diameter,
                List<PortalNetwork.Link> links) {
            return this.start.equals(start)
                    && this.facing == facing
                    && this.length == length
                    && this.diameter == diameter
                    && this.links.equals(links);
        }
    }

    private FunnelNetwork() {}
}
