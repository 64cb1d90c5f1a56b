/*
 * Sends players chunks around the outlets of nearby portals beyond their normal view distance, and
 * keeps those chunks loaded with short-lived region tickets. wanted and nearby choose the outlets
 * and chunk set, and tick refreshes each player's subscription and sends at most eight chunk
 * packets per player per tick. watches and watchers let other code count subscribed players as
 * viewers of those chunks. Per-world maps hold each player's wanted, sent and ordinary sets, and
 * entries for players no longer in a world are dropped on its tick.
 */
package net.draviria.justifylasers.loader.forge.portal;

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

import net.draviria.justifylasers.loader.forge.mover.RailNetwork;
import net.draviria.justifylasers.loader.forge.mover.RailSubscriptions;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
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

/** Unions the player's ordinary view with the immediate chunk mosaic around portal outlets. */
public final class PortalChunkTracking {
    /**
     * Ring radius around each outlet chunk: 3 gives a 7 by 7 square of 49 chunks.
     */
    public static final int RADIUS = 3;
    /**
     * 48 blocks, used both as the range for picking nearby portals and as the half-size of each
     * outlet view box.
     */
    public static final double VIEW_DISTANCE = 16.0 * 3.0;
    /**
     * Tickets expire after 40 ticks unless renewed; tick renews them every 20.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.create(
            "justifylasers_portal", Comparator.comparingLong(ChunkPos::toLong), 40);
    /**
     * sent holds chunks the client is counted as having, whether pushed here or local. ordinary
     * holds wanted chunks inside the normal view distance, which are marked sent without any
     * packet.
     */
    private static final class Subscription {
        final WeakReference<ServerPlayer> player; Set<Long> wanted = Set.of();
        final Set<Long> sent = new HashSet<>();
        final Set<Long> ordinary = new HashSet<>();
        Subscription(ServerPlayer player) { this.player = new WeakReference<>(player); }
    }
    private static final Map<Level, Map<UUID, Subscription>> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Built ring by ring outward from each outlet chunk into an insertion-ordered set, so
     * iteration and the eight-per-tick budget reach centre chunks first. Ring 0 adds 1 chunk, ring
     * 1 adds 8, ring 2 adds 16 and ring 3 adds 24.
     */
    public static Set<Long> wanted(Level world, Vec3 eye) {
        LinkedHashSet<Long> result = new LinkedHashSet<>();
        for (PortalNetwork.Link link : nearby(world, eye)) {
            ChunkPos center = new ChunkPos(BlockPos.containing(link.exit().center()));
            for (int ring = 0; ring <= RADIUS; ring++)
                for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++)
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring)
                        result.add(ChunkPos.asLong(center.x + dx, center.z + dz));
        }
        result.addAll(RailSubscriptions.wanted(world, eye));
        return result;
    }

    /**
     * The cap is 3 when any link in the world is rectangular, otherwise 2, whichever links passed
     * the filter. distance(eye) > -1.5 keeps portals whose plane the eye is at most 1.5 behind.
     */
    private static List<PortalNetwork.Link> nearby(Level world, Vec3 eye) {
        // Nearest portals within view distance that the eye is not far behind,
        // rectangular frames first.
        return PortalNetwork.links(world).stream()
                .filter(link -> link.entry().center().distanceToSqr(eye) < VIEW_DISTANCE * VIEW_DISTANCE
                        && link.entry().distance(eye) > -1.5)
                .sorted(Comparator
                        .comparingInt((PortalNetwork.Link link) -> link.entry().rectangular() ? 0 : 1)
                        .thenComparingDouble(link -> link.entry().center().distanceToSqr(eye)))
                .limit(PortalNetwork.links(world).stream().anyMatch(l -> l.entry().rectangular()) ? 3 : 2).toList();
    }

    /** The ordinary view box plus a box around each nearby portal outlet. */
    public static List<AABB> viewAreas(Level world, Vec3 eye, AABB ordinary) {
        ArrayList<AABB> result = new ArrayList<>(); result.add(ordinary);
        // Each outlet box is a cube 96 blocks across, centred on the exit frame.
        for (PortalNetwork.Link link : nearby(world, eye)) result.add(new AABB(link.exit().center(), link.exit().center()).inflate(VIEW_DISTANCE));
        return result;
    }

    public static void tick(ServerLevel world) {
        Map<UUID, Subscription> subscriptions = WORLDS.computeIfAbsent(world, key -> new HashMap<>());
        HashSet<UUID> present = new HashSet<>();
        for (ServerPlayer player : world.players()) {
            if (world.getGameTime() % 20 == 0) RailNetwork.wakeNear(player);
            present.add(player.getUUID());
            RailSubscriptions.send(player);
            Subscription subscription = subscriptions.get(player.getUUID());
            // The subscription is replaced when the stored reference no longer points to this
            // exact player object, so nothing stays marked sent for a replaced player.
            if (subscription == null || subscription.player.get() != player) {
                subscription = new Subscription(player); subscriptions.put(player.getUUID(), subscription);
            }
            // The wanted set is refreshed every 5 ticks, or at once while empty.
            if (world.getGameTime() % 5 == 0 || subscription.wanted.isEmpty()) {
                subscription.wanted = wanted(world, player.getEyePosition());
                // Drops chunks that are no longer wanted, so they would be sent again if wanted
                // later.
                subscription.sent.retainAll(subscription.wanted);
                subscription.ordinary.retainAll(subscription.wanted);
            }
            // Chunks beyond the per-tick budget wait for later ticks.
            int budget = 8;
            int normalDistance = world.getServer().getPlayerList().getViewDistance();
            for (long packed : subscription.wanted) {
                ChunkPos pos = new ChunkPos(packed);
                // Renew the ticket periodically and for chunks not yet sent.
                if (world.getGameTime() % 20 == 0 || !subscription.sent.contains(packed))
                    world.getChunkSource().addRegionTicket(TICKET, pos, 2, pos);
                // Chebyshev chunk distance: with a view distance of 10, chunks up to 9 away count
                // as local.
                boolean local = Math.max(Math.abs(pos.x - player.chunkPosition().x),
                        Math.abs(pos.z - player.chunkPosition().z)) <= normalDistance - 1;
                // A chunk that leaves the local square loses its sent mark, so it gets pushed
                // explicitly.
                if (!local && subscription.ordinary.remove(packed)) subscription.sent.remove(packed);
                if (local) { subscription.ordinary.add(packed); subscription.sent.add(packed); continue; }
                if (subscription.sent.contains(packed) || budget == 0) continue;
                // Does not load the chunk. If it is not fully loaded yet, it stays unsent and is
                // tried again on a later tick while its ticket holds.
                ChunkAccess chunk = world.getChunkSource().getChunk(pos.x, pos.z, ChunkStatus.FULL, false);
                if (chunk instanceof LevelChunk full) {
                    Platform.sendVanilla(player, (Packet) new ClientboundLevelChunkWithLightPacket(
                            full, world.getChunkSource().getLightEngine(), null, null));
                    subscription.sent.add(packed); budget--;
                }
            }
        }
        // Forgets players who are no longer in this world.
        subscriptions.keySet().retainAll(present);
    }

    public static boolean watches(ServerPlayer player, ChunkPos pos) {
        Map<UUID, Subscription> subscriptions = WORLDS.get(player.level());
        Subscription subscription = subscriptions == null ? null : subscriptions.get(player.getUUID());
        // Requires the same player object and a chunk in sent, which includes local ordinary
        // chunks.
        return subscription != null && subscription.player.get() == player && subscription.sent.contains(pos.toLong());
    }

    /** Keeps the chunk of a carried entity loaded with a short-lived region ticket. */
    static void keepCarried(Entity entity) {
        if (!(entity.level() instanceof ServerLevel world)) return;
        ChunkPos pos = entity.chunkPosition();
        // Uses the same 40-tick ticket, so the chunk stays held only while this keeps being
        // called.
        world.getChunkSource().addRegionTicket(TICKET, pos, 2, pos);
    }
    /** Adds players subscribed to the chunk to the ordinary recipients. */
    public static List<ServerPlayer> watchers(ServerLevel world, ChunkPos pos,
            List<ServerPlayer> ordinary) {
        Map<UUID, Subscription> subscriptions = WORLDS.get(world);
        // Returns the given list itself when nothing is subscribed. Otherwise it returns an
        // unmodifiable copy with each extra player added once.
        if (subscriptions == null || subscriptions.isEmpty()) return ordinary;
        ArrayList<ServerPlayer> result = new ArrayList<>(ordinary);
        for (Subscription subscription : subscriptions.values()) {
            ServerPlayer player = subscription.player.get();
            if (player != null && subscription.sent.contains(pos.toLong()) && !result.contains(player)) result.add(player);
        }
        return List.copyOf(result);
    }
    private PortalChunkTracking() {}
}
