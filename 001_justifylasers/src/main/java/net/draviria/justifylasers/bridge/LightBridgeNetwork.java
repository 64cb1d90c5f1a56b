package net.draviria.justifylasers.bridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.block.LightBridgeBlock;
import net.draviria.justifylasers.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.network.LightBridgePacket;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.portal.PortalBridgeRouting;
import net.draviria.justifylasers.portal.PortalChunkTracking;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Light-bridge emitters per level and the spans they project, routed through portals on the
 * server and synced to nearby players. Both sides answer collision queries from the spans they
 * hold.
 */
public final class LightBridgeNetwork {
    /** A route is rebuilt at least this often, so block changes in the path reach it. */
    private static final int ROUTE_REFRESH_TICKS = 10;
    /** Light given by an active sheet. */
    private static final int LUMENS = 12;

    private record Delivery(WeakReference<ServerPlayer> player, List<LightBridgeSpan> spans) {}

    private record Route(LightBridgeSpan source, List<PortalNetwork.Link> links, List<LightBridgeSpan> spans,
            long nextRefresh) {}

    private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private static State state(Level level) {
        return WORLDS.computeIfAbsent(level, key -> new State());
    }

    public static void register(Level level, BlockPos pos) {
        // Clients never register emitters; their spans come only through receive.
        if (!level.isClientSide()) state(level).emitters.add(pos.immutable());
    }

    public static void unregister(Level level, BlockPos pos) {
        if (level.isClientSide()) return;
        State state = WORLDS.get(level);
        if (state == null) return;
        state.emitters.remove(pos);
        state.routes.remove(pos);
        state.replace(state.spans.stream().filter(span -> !span.origin().equals(pos)).toList());
    }

    public static void tick(ServerLevel level) {
        State state = WORLDS.get(level);
        if (state == null) return;
        List<LightBridgeSpan> spans = new ArrayList<>();
        Set<BlockPos> live = new HashSet<>();
        List<PortalNetwork.Link> links = PortalNetwork.links(level);
        long now = level.getGameTime();
        // Sorted so span order is stable, which lets unchanged sets skip resends.
        for (BlockPos pos : state.emitters.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList()) {
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof LightBridgeBlockEntity bridge)
                    || bridge.isRemoved()) continue;
            // Blocks joined to a wider bridge project nothing of their own.
            int width = bridge.independentLength();
            if (width == 0) continue;
            live.add(pos);
            PortalBridgeSettings settings = bridge.settings();
            boolean active = settings.active(bridge.powered());
            LightBridgeSpan source = new LightBridgeSpan(pos, bridge.facing(), bridge.mount(), bridge.rolled(),
                    bridge.rotation(), bridge.corner() ? 1 : 0, bridge.connections(), width, settings.length(),
                    settings.rgb(), active ? LUMENS : 0, null);
            if (!active) {
                // A switched-off emitter still reports its width and colour, with no sheet.
                spans.add(source.withLength(0.0));
                state.routes.remove(pos);
                continue;
            }
            Route route = state.routes.get(pos);
            if (route == null || !route.source.equals(source) || !route.links.equals(links) || now >= route.nextRefresh) {
                List<LightBridgeSpan> routed = ((LightBridgeBlock) bridge.getBlockState().getBlock()).routed()
                        ? PortalBridgeRouting.route(level, source) : List.of(source.withLength(clip(level, source)));
                route = new Route(source, links, routed, nextRefresh(now, pos));
                state.routes.put(pos, route);
            }
            spans.addAll(route.spans);
        }
        state.routes.keySet().retainAll(live);
        state.replace(spans);

        Set<UUID> present = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            present.add(player.getUUID());
            var areas = PortalChunkTracking.viewAreas(level, player.getEyePosition(), player.getBoundingBox().inflate(128.0));
            List<LightBridgeSpan> visible = state.spans.stream()
                    .filter(span -> areas.stream().anyMatch(span.bounds().inflate(1.0)::intersects)).limit(4096L).toList();
            Delivery delivered = state.sent.get(player.getUUID());
            // Sends on first contact, to a new player object, or when the visible set changed.
            if (delivered == null || delivered.player.get() != player || !visible.equals(delivered.spans)) {
                Platform.sendLightBridges(player, new LightBridgePacket(level.dimension().identifier(), visible));
                state.sent.put(player.getUUID(), new Delivery(new WeakReference<>(player), visible));
            }
        }
        state.sent.keySet().retainAll(present);
    }

    private static long nextRefresh(long now, BlockPos pos) {
        // Each emitter's phase comes from its position, spreading refreshes over the period; a
        // zero wait becomes a full period.
        int wait = Math.floorMod(Math.floorMod(pos.asLong(), ROUTE_REFRESH_TICKS) - Math.floorMod(now, ROUTE_REFRESH_TICKS), ROUTE_REFRESH_TICKS);
        return now + (wait == 0 ? ROUTE_REFRESH_TICKS : wait);
    }

    /**
     * How far the span's sheet runs before the first block whose collision shape it meets, up to
     * its length. An unloaded chunk stops it at that block.
     */
    public static double clip(Level level, LightBridgeSpan span) {
        double best = span.length();
        for (AABB strip : span.boxes(span.length())) {
            // Shrunk a little so blocks merely touching the sheet's faces do not count.
            AABB area = strip.deflate(1.0E-4);
            for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(area.minX), Mth.floor(area.minY), Mth.floor(area.minZ),
                    Mth.floor(area.maxX), Mth.floor(area.maxY), Mth.floor(area.maxZ))) {
                if (enter(span, new AABB(pos)) >= best) continue;
                if (!level.hasChunkAt(pos)) {
                    best = Math.max(0.0, enter(span, new AABB(pos)));
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                VoxelShape shape = state.getCollisionShape(level, pos, CollisionContext.empty());
                if (shape.isEmpty()) continue;
                for (AABB part : shape.toAabbs()) {
                    AABB box = part.move(pos);
                    if (box.intersects(area)) best = Math.min(best, Math.max(0.0, enter(span, box)));
                }
            }
        }
        return best;
    }

    // Distance along the facing from the sheet's start to where the box begins.
    private static double enter(LightBridgeSpan span, AABB box) {
        Vec3 start = span.point(0.0, 0.0, LightBridgeSpan.TOP);
        return switch (span.facing()) {
            case EAST -> box.minX - start.x;
            case WEST -> start.x - box.maxX;
            case UP -> box.minY - start.y;
            case DOWN -> start.y - box.maxY;
            case SOUTH -> box.minZ - start.z;
            case NORTH -> start.z - box.maxZ;
        };
    }

    /** Spans, active or not, whose box meets the query. */
    public static List<LightBridgeSpan> fields(Level level, AABB query) {
        State state = level == null ? null : WORLDS.get(level);
        if (state == null || state.spans.isEmpty()) return List.of();
        return candidates(state, query).stream().filter(span -> span.bounds().intersects(query)).toList();
    }

    /** The span projected by the emitter row holding this block, or null. */
    public static LightBridgeSpan at(Level level, BlockPos pos) {
        State state = level == null ? null : WORLDS.get(level);
        if (state == null) return null;
        for (LightBridgeSpan span : candidates(state, new AABB(pos))) {
            if (span.projection() != null) continue;
            Vec3 across = span.across();
            Direction side = Direction.getApproximateNearest(across.x, across.y, across.z);
            for (int i = 0; i < span.width(); i++) if (span.origin().relative(side, i).equals(pos)) return span;
        }
        return null;
    }

    /** Solid shapes, in world coordinates, of the active sheets meeting the query. */
    public static List<VoxelShape> collisions(Level level, AABB query) {
        State state = level == null ? null : WORLDS.get(level);
        if (state == null || state.spans.isEmpty()) return List.of();
        List<VoxelShape> shapes = new ArrayList<>();
        for (LightBridgeSpan span : candidates(state, query)) {
            if (!span.active() || span.length() <= 0.0) continue;
            for (AABB box : span.boxes(span.length())) if (box.intersects(query)) shapes.add(Shapes.create(box));
        }
        return shapes;
    }

    /** The given shapes followed by the sheets' shapes; unchanged when no sheet is near. */
    public static Iterable<VoxelShape> appendCollisions(Level level, AABB query, Iterable<VoxelShape> shapes) {
        List<VoxelShape> bridges = collisions(level, query);
        if (bridges.isEmpty()) return shapes;
        List<VoxelShape> all = new ArrayList<>();
        shapes.forEach(all::add);
        all.addAll(bridges);
        return all;
    }

    public static void receive(Level level, LightBridgePacket packet) {
        // Ignored on the server and for packets from another dimension.
        if (level == null || !level.isClientSide() || !level.dimension().identifier().equals(packet.dimension())) return;
        state(level).replace(packet.spans());
    }

    private static Set<LightBridgeSpan> candidates(State state, AABB query) {
        Set<LightBridgeSpan> found = new LinkedHashSet<>();
        for (int x = Mth.floor(query.minX) >> 4; x <= Mth.floor(query.maxX) >> 4; x++)
            for (int z = Mth.floor(query.minZ) >> 4; z <= Mth.floor(query.maxZ) >> 4; z++)
                found.addAll(state.buckets.getOrDefault(ChunkPos.pack(x, z), List.of()));
        return found;
    }

    private static final class State {
        final Set<BlockPos> emitters = new HashSet<>();
        final Map<UUID, Delivery> sent = new HashMap<>();
        final Map<Long, List<LightBridgeSpan>> buckets = new HashMap<>();
        final Map<BlockPos, Route> routes = new HashMap<>();
        List<LightBridgeSpan> spans = List.of();

        void replace(List<LightBridgeSpan> next) {
            if (spans.equals(next)) return;
            spans = List.copyOf(next);
            buckets.clear();
            for (LightBridgeSpan span : spans) {
                // Inflated by 2 so the emitter row and nearby queries find the span.
                AABB box = span.bounds().inflate(2.0);
                for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++)
                    for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++)
                        buckets.computeIfAbsent(ChunkPos.pack(x, z), key -> new ArrayList<>()).add(span);
            }
        }
    }

    private LightBridgeNetwork() {}
}
