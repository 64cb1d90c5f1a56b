/*
 * Each server tick, tick() works out per player which chunks lie around the exits of the portals
 * ahead of them. It keeps those chunks loaded with tickets and sends any loaded chunk the vanilla
 * tracking view does not cover. What was sent is recorded per level and player in WORLDS.
 * watches() and watchers() read that record so chunk updates also reach players who see a chunk
 * only through a portal.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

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

import net.draviria.justifylasers.loader.neoforge.mover.RailNetwork;
import net.draviria.justifylasers.loader.neoforge.mover.RailSubscriptions;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.platform.PortalTickets;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Keeps chunks around the exits of nearby portals loaded and sends them to players. */
public final class PortalChunkTracking {
    public static final int RADIUS = 3;
    public static final double VIEW_DISTANCE = 48.0;
    private static final TicketType TICKET = PortalTickets.VIEW;
    /**
     * wanted is the latest set from wanted(), sent holds the chunks the player already has, and
     * ordinary those of them that came through the vanilla view.
     */
    private static final class Subscription {
        final WeakReference<ServerPlayer> player;
        Set<Long> wanted = Set.of();
        final Set<Long> sent = new HashSet<>();
        final Set<Long> ordinary = new HashSet<>();
        Subscription(ServerPlayer player) { this.player = new WeakReference<>(player); }
    }
    private static final Map<Level, Map<UUID, Subscription>> WORLDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static Set<Long> wanted(Level world, Vec3 eye) {
        final LinkedHashSet<Long> result = new LinkedHashSet<>();
        for (PortalNetwork.Link link : nearby(world, eye)) {
            final ChunkPos center = ChunkPos.containing(BlockPos.containing(link.exit().center()));
            // Adds chunks ring by ring out to Chebyshev distance RADIUS from the exit's chunk, 49
            // per link, so nearer chunks come first in the order tick() sends them under its
            // budget.
            for (int ring = 0; ring <= RADIUS; ring++) for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++)
                if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) result.add(ChunkPos.pack(center.x() + dx, center.z() + dz));
        }
        result.addAll(RailSubscriptions.wanted(world, eye));
        return result;
    }

    private static List<PortalNetwork.Link> nearby(Level world, Vec3 eye) {
        return PortalNetwork.links(world).stream()
                .filter(link -> link.entry().center().distanceToSqr(eye) < 48.0 * 48.0 && link.entry().distance(eye) > -1.5)
                .sorted(Comparator.comparingInt((PortalNetwork.Link link) -> link.entry().rectangular() ? 0 : 1)
                        .thenComparingDouble(link -> link.entry().center().distanceToSqr(eye)))
                .limit(PortalNetwork.links(world).stream().anyMatch(l -> l.entry().rectangular()) ? 3 : 2).toList();
    }

    public static List<AABB> viewAreas(Level world, Vec3 eye, AABB ordinary) {
        final var result = new ArrayList<AABB>();
        result.add(ordinary);
        // Each nearby exit adds a cube reaching VIEW_DISTANCE in every direction, 96 blocks
        // across.
        for (PortalNetwork.Link link : nearby(world, eye)) result.add(new AABB(link.exit().center(), link.exit().center()).inflate(VIEW_DISTANCE));
        return result;
    }

    public static void tick(ServerLevel world) {
        final var subscriptions = WORLDS.computeIfAbsent(world, key -> new HashMap<>());
        final var present = new HashSet<UUID>();
        for (ServerPlayer player : world.players()) {
            if (world.getGameTime() % 20L == 0L) RailNetwork.wakeNear(player);
            present.add(player.getUUID());
            RailSubscriptions.send(player);
            var subscription = subscriptions.get(player.getUUID());
            // A different ServerPlayer object under the same UUID gets a fresh record, so nothing
            // counts as sent to it.
            if (subscription == null || subscription.player.get() != player) {
                subscription = new Subscription(player);
                subscriptions.put(player.getUUID(), subscription);
            }
            // Rebuilt every 5 ticks, or every tick while empty; sent and ordinary are cut to the
            // new set so a chunk that drops out is sent again if it returns.
            if (world.getGameTime() % 5L == 0L || subscription.wanted.isEmpty()) {
                subscription.wanted = wanted(world, player.getEyePosition());
                subscription.sent.retainAll(subscription.wanted);
                subscription.ordinary.retainAll(subscription.wanted);
            }
            // At most 8 chunk packets per player per tick; the rest wait for later ticks.
            int budget = 8;
            for (long packed : subscription.wanted) {
                final ChunkPos pos = ChunkPos.unpack(packed);
                // Refresh the ticket once a second, or right away for chunks not yet sent.
                if (world.getGameTime() % 20L == 0L || !subscription.sent.contains(packed))
                    world.getChunkSource().addTicketWithRadius(TICKET, pos, 2);
                final boolean local = player.getChunkTrackingView().contains(pos);
                // A chunk that left the vanilla tracking view must be sent again through the portal.
                if (!local && subscription.ordinary.remove(packed)) subscription.sent.remove(packed);
                if (local) { subscription.ordinary.add(packed); subscription.sent.add(packed); continue; }
                if (subscription.sent.contains(packed) || budget == 0) continue;
                // Fetches only chunks already loaded to FULL, without loading; others stay unsent
                // and are tried again on the next tick.
                final ChunkAccess chunk = world.getChunkSource().getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false);
                if (chunk instanceof LevelChunk full) {
                    Platform.sendVanilla(player, new ClientboundLevelChunkWithLightPacket(full, world.getChunkSource().getLightEngine(), null, null));
                    subscription.sent.add(packed);
                    budget--;
                }
            }
        }
        // Records of players no longer in this level are dropped.
        subscriptions.keySet().retainAll(present);
    }

    /** Whether the chunk has been sent to the player, through the vanilla view or a portal. */
    public static boolean watches(ServerPlayer player, ChunkPos pos) {
        final var subscriptions = WORLDS.get(player.level());
        final var subscription = subscriptions == null ? null : subscriptions.get(player.getUUID());
        // The player object must match as well, so a record left by an older ServerPlayer with the
        // same UUID does not count.
        return subscription != null && subscription.player.get() == player && subscription.sent.contains(pos.pack());
    }

    static void keepCarried(Entity entity) {
        if (entity.level() instanceof ServerLevel world) {
            final ChunkPos pos = entity.chunkPosition();
            // Radius 2 matches the view tickets, keeping the carried entity's current chunk
            // loaded.
            world.getChunkSource().addTicketWithRadius(TICKET, pos, 2);
        }
    }

    /** Adds the players that were sent the chunk to the ordinary watchers. */
    public static List<ServerPlayer> watchers(ServerLevel world, ChunkPos pos, List<ServerPlayer> ordinary) {
        final var subscriptions = WORLDS.get(world);
        // With no records for this level the ordinary list is returned unchanged.
        if (subscriptions == null || subscriptions.isEmpty()) return ordinary;
        final var result = new ArrayList<>(ordinary);
        for (Subscription subscription : subscriptions.values()) {
            final ServerPlayer player = subscription.player.get();
            if (player != null && subscription.sent.contains(pos.pack()) && !result.contains(player)) result.add(player);
        }
        // No player is added twice, and the result is an unmodifiable copy.
        return List.copyOf(result);
    }

    private PortalChunkTracking() {}
}
