/*
 * On the server, tracks funnel emitter positions per level and rebuilds the list of active spans
 * each tick. An emitter is rerouted only when its geometry or the portal links change, or when its
 * staggered refresh comes due. The list is bucketed by chunk for at() and sent to each player as
 * the nearby subset, only when it differs from what that player last got. Clients keep the same
 * State, filled only by receive(), so at() works on both sides.
 */
package net.draviria.justifylasers.funnel;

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

import net.draviria.justifylasers.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.network.FunnelPacket;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.portal.PortalChunkTracking;
import net.draviria.justifylasers.portal.PortalNetwork;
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

/**
 * Registry of funnel emitters per level, with their routed spans synced to nearby players.
 */
public final class FunnelNetwork {
    private static final int ROUTE_REFRESH_TICKS = 10;

    /**
     * Stores which player object got which list, so both a changed list and a rejoin under the
     * same UUID are detected.
     */
    private record Delivery(WeakReference<ServerPlayer> player, List<FunnelSpan> fields) {}
    /**
     * Weak keys let a level's State be dropped once the level is no longer referenced elsewhere.
     */
    private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private static State state(Level level) {
        return WORLDS.computeIfAbsent(level, key -> new State());
    }

    public static void register(Level level, BlockPos pos) {
        // Only the server registers emitters, and client State comes solely from packets.
        if (!level.isClientSide()) state(level).emitters.add(pos.immutable());
    }

    public static void unregister(Level level, BlockPos pos) {
        if (level.isClientSide()) return;
        State state = WORLDS.get(level);
        if (state == null) return;
        state.emitters.remove(pos);
        state.routes.remove(pos);
        // Drops the emitter's spans right away instead of waiting for the next tick.
        state.replace(state.fields.stream().filter(span -> !span.source().equals(pos)).toList());
    }

    public static List<FunnelSpan> fields(Level level) {
        State state = WORLDS.get(level);
        return state == null ? List.of() : state.fields;
    }

    /** The span containing the entity whose axis lies nearest its center, or null. */
    public static FunnelSpan at(Entity entity) {
        State state = WORLDS.get(entity.level());
        if (state == null) return null;
        FunnelSpan best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        // Looks only in the bucket of the entity's chunk. Buckets include spans within 2 blocks of
        // each chunk, so fields just across a border are still found.
        for (var span : state.buckets.getOrDefault(ChunkPos.pack(entity.getBlockX() >> 4,
                entity.getBlockZ() >> 4), List.of())) {
            if (!span.contains(entity.getBoundingBox())) continue;
            double distance = span.radial(entity.getBoundingBox().getCenter()).lengthSqr();
            // The strict comparison keeps the earlier span when two are equally close.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = span;
            }
        }
        return best;
    }

    public static void receive(Level level, FunnelPacket packet) {
        // Packets for another dimension are ignored so a stale list cannot land in the wrong
        // level.
        if (level == null || !level.isClientSide()
                || !level.dimension().identifier().equals(packet.dimension())) return;
        state(level).replace(packet.fields());
    }

    public static void tick(ServerLevel level) {
        State state = WORLDS.get(level);
        if (state == null) return;
        ArrayList<FunnelSpan> fields = new ArrayList<>();
        HashSet<BlockPos> live = new HashSet<>();
        List<PortalNetwork.Link> links = PortalNetwork.links(level);
        long now = level.getGameTime();
        // Sorting by packed position gives a fixed order, so an unchanged set of fields yields an
        // equal list. That lets replace() and resending be skipped.
        state.emitters.stream().sorted(Comparator.comparingLong(BlockPos::asLong))
                .forEach(pos -> {
            // Emitters in unloaded chunks, and removed or incomplete ones, are not marked live.
            // Their routes are dropped below while their registration stays.
            if (!level.hasChunkAt(pos)) return;
            BlockEntity emitter = level.getBlockEntity(pos);
            if (!(emitter instanceof FunnelBlockEntity funnel) || funnel.isRemoved()
                    || !funnel.complete()) return;
            live.add(pos);
            FunnelSettings settings = funnel.settings();
            FunnelSignals signals = funnel.signals();
            // An inactive emitter stays live and keeps its cached route, but adds no fields.
            if (!settings.active(signals)) return;
            Route route = state.routes.get(pos);
            Vec3 origin = funnel.start();
            // Reroutes when no route is cached, when the origin, facing, length, diameter or
            // portal link list changed, or when the refresh tick arrives.
            if (route == null || !route.matches(origin, funnel.facing(), settings.length(),
                    funnel.diameter(), links) || now >= route.nextRefresh) {
                List<FunnelSpan> spans = FunnelRouting.route(level,
                        new FunnelSpan(pos, origin, funnel.facing(), settings.length(),
                                settings.speed(), false, 0.0, funnel.diameter()));
                route = new Route(origin, funnel.facing(), settings.length(), funnel.diameter(),
                        links, spans, nextRefresh(now, pos));
                state.routes.put(pos, route);
            }
            boolean reverse = settings.reverse(signals);
            // Speed and reverse are applied fresh each tick, so changing them needs no rerouting.
            for (var span : route.spans)
                fields.add(new FunnelSpan(span.source(), span.start(), span.facing(),
                        span.length(), settings.speed(), reverse, span.phase(), span.diameter()));
        });
        state.routes.keySet().retainAll(live);
        state.replace(fields);

        HashSet<UUID> present = new HashSet<>();
        for (var player : level.players()) {
            present.add(player.getUUID());
            AABB interest = player.getBoundingBox().inflate(128.0);
            var areas = PortalChunkTracking.viewAreas(level, player.getEyePosition(), interest);
            // A player gets the spans whose bounds meet a view area around a box reaching 128
            // blocks from them, up to 4096 spans.
            var visible = state.fields.stream()
                    .filter(span -> areas.stream().anyMatch(span.bounds()::intersects))
                    .limit(4096L).toList();
            Delivery delivered = state.sent.get(player.getUUID());
            // Resends when nothing was sent yet, when the stored player object differs, or when
            // the list changed. An empty list is sent as well, which clears the client's fields.
            if (delivered == null || delivered.player.get() != player
                    || !visible.equals(delivered.fields)) {
                Platform.sendFunnels(player, new FunnelPacket(level.dimension().identifier(), visible));
                state.sent.put(player.getUUID(), new Delivery(new WeakReference<>(player), visible));
            }
        }
        // Forgets players who are no longer in this level.
        state.sent.keySet().retainAll(present);
    }

    /**
     * Each emitter refreshes on ticks whose remainder mod 10 matches its packed position, which
     * spreads reroutes out. With phase 3, tick 27 waits 6 until tick 33, and tick 23 waits a full
     * 10, also to tick 33.
     */
    private static long nextRefresh(long now, BlockPos pos) {
        int phase = Math.floorMod(pos.asLong(), ROUTE_REFRESH_TICKS);
        int current = Math.floorMod(now, ROUTE_REFRESH_TICKS);
        int wait = Math.floorMod(phase - current, ROUTE_REFRESH_TICKS);
        return now + (wait == 0 ? ROUTE_REFRESH_TICKS : wait);
    }

    private static final class State {
        final Set<BlockPos> emitters = new HashSet<>();
        final Map<UUID, Delivery> sent = new HashMap<>();
        final Map<Long, List<FunnelSpan>> buckets = new HashMap<>();
        final Map<BlockPos, Route> routes = new HashMap<>();
        List<FunnelSpan> fields = List.of();

        /**
         * Skips the work for an equal list. Otherwise it stores a copy and rebuilds every chunk
         * bucket.
         */
        void replace(List<FunnelSpan> newFields) {
            if (fields.equals(newFields)) return;
            fields = List.copyOf(newFields);
            buckets.clear();
            for (var span : fields) {
                // The 2-block margin places a span in each chunk column its grown bounds touch,
                // which at() relies on.
                AABB box = span.bounds().inflate(2.0);
                for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++)
                    for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++)
                        buckets.computeIfAbsent(ChunkPos.pack(x, z), key -> new ArrayList<>()).add(span);
            }
        }
    }

    private record Route(Vec3 start, Direction facing, int length, int diameter,
            List<PortalNetwork.Link> links, List<FunnelSpan> spans, long nextRefresh) {
        boolean matches(Vec3 start, Direction facing, int length, int diameter,
                List<PortalNetwork.Link> links) {
            // Comparing link lists means any change to them reroutes each active emitter on its
            // next tick.
            return this.start.equals(start) && this.facing == facing && this.length == length
                    && this.diameter == diameter && this.links.equals(links);
        }
    }

    private FunnelNetwork() {}
}
