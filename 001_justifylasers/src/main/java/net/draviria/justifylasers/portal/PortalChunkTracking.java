/*
 * Decides which extra chunks each player should see, both through nearby portals and for rails,
 * keeps them loaded with tickets and sends them to the player a few at a time. tick runs per
 * server level: it refreshes each player's wanted set, renews tickets, sends missing chunk packets
 * within a budget and forgets players who left. watches and watchers report which players have
 * been sent a chunk, so other code can count them as viewers. viewAreas gives the boxes visible
 * from an eye position. State is kept per level and per player id.
 */
package net.draviria.justifylasers.portal;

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

import net.draviria.justifylasers.mover.RailNetwork;
import net.draviria.justifylasers.mover.RailSubscriptions;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.platform.PortalTickets;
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

public final class PortalChunkTracking {
    /**
     * A radius of 3 gives a 7 by 7 square of chunks around each exit.
     */
    public static final int RADIUS = 3;
    public static final double VIEW_DISTANCE = 48;
    private static final TicketType TICKET = PortalTickets.VIEW;
    /**
     * Weak level keys let unloaded levels drop out; inner maps are keyed by player id.
     */
    private static final Map<Level, Map<UUID, Subscription>> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private PortalChunkTracking() {}
    private static final class Subscription {
        final WeakReference<ServerPlayer> player;
        /**
         * wanted is replaced whole on refresh. sent holds chunks the player is known to have,
         * whether sent here or tracked normally; ordinary is the part of sent that came from
         * normal tracking.
         */
        Set<Long> wanted = Set.of();
        final Set<Long> sent = new HashSet<>();
        final Set<Long> ordinary = new HashSet<>();
        Subscription(ServerPlayer player) { this.player = new WeakReference<>(player); }
    }

    // Chunks around the exits of nearby portals, nearest rings first, plus those wanted by rails.
    public static Set<Long> wanted(Level world, Vec3 eye) {
        LinkedHashSet<Long> result = new LinkedHashSet<>();
        for (PortalNetwork.Link link : nearby(world, eye)) {
            ChunkPos center = ChunkPos.containing(BlockPos.containing(link.exit().center()));
            // Rings are squares around the centre chunk: ring 0 is the centre and ring 1 its eight
            // neighbours. The insertion-ordered set keeps this nearest-first order and drops
            // duplicates where exits overlap.
            for (int ring = 0; ring <= RADIUS; ring++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                            result.add(ChunkPos.pack(center.x() + dx, center.z() + dz));
                        }
                    }
                }
            }
        }
        result.addAll(RailSubscriptions.wanted(world, eye));
        return result;
    }

    private static List<PortalNetwork.Link> nearby(Level world, Vec3 eye) {
        // Keeps links whose entry is within VIEW_DISTANCE of the eye and whose signed distance
        // from the entry is above -1.5. It sorts rectangular entries first, then nearest, and
        // keeps three if any link in the level has a rectangular entry, otherwise two.
        return PortalNetwork.links(world).stream()
            .filter(link -> link.entry().center().distanceToSqr(eye) < VIEW_DISTANCE * VIEW_DISTANCE
                && link.entry().distance(eye) > -1.5)
            .sorted(Comparator.comparingInt((PortalNetwork.Link link) ->
                    link.entry().rectangular() ? 0 : 1)
                .thenComparingDouble(link -> link.entry().center().distanceToSqr(eye)))
            .limit(PortalNetwork.links(world).stream().anyMatch(l -> l.entry().rectangular()) ? 3 : 2)
            .toList();
    }

    public static List<AABB> viewAreas(Level world, Vec3 eye, AABB ordinary) {
        ArrayList<AABB> result = new ArrayList<>();
        result.add(ordinary);
        for (PortalNetwork.Link link : nearby(world, eye)) {
            // Each exit adds a box reaching VIEW_DISTANCE in every direction from its centre.
            result.add(new AABB(link.exit().center(), link.exit().center()).inflate(VIEW_DISTANCE));
        }
        return result;
    }

    public static void tick(ServerLevel world) {
        Map<UUID, Subscription> subscriptions = WORLDS.computeIfAbsent(world, ignored -> new HashMap<>());
        HashSet<UUID> present = new HashSet<>();
        for (ServerPlayer player : world.players()) {
            // Rails near each player are woken every 20 ticks.
            if (world.getGameTime() % 20 == 0) RailNetwork.wakeNear(player);
            present.add(player.getUUID());
            RailSubscriptions.send(player);
            var subscription = subscriptions.get(player.getUUID());
            // A new subscription is made when the stored player object differs, such as after
            // reconnecting, so a stale sent set is not reused.
            if (subscription == null || subscription.player.get() != player) {
                subscription = new Subscription(player);
                subscriptions.put(player.getUUID(), subscription);
            }
            // The wanted set is recomputed every 5 ticks, or on each tick while empty. sent and
            // ordinary are trimmed to it, so a chunk that drops out can be sent again later.
            if (world.getGameTime() % 5 == 0 || subscription.wanted.isEmpty()) {
                subscription.wanted = wanted(world, player.getEyePosition());
                subscription.sent.retainAll(subscription.wanted);
                subscription.ordinary.retainAll(subscription.wanted);
            }
            // At most eight chunk packets go to each player per tick.
            int budget = 8;
            for (long packed : subscription.wanted) {
                ChunkPos pos = ChunkPos.unpack(packed);
                // Tickets are renewed every 20 ticks, and on every tick for chunks not yet sent.
                if (world.getGameTime() % 20 == 0 || !subscription.sent.contains(packed)) {
                    world.getChunkSource().addTicketWithRadius(TICKET, pos, 2);
                }
                // Chunks the player already tracks normally need no extra packet.
                boolean local = player.getChunkTrackingView().contains(pos);
                // A chunk that left normal tracking is removed from sent too, so this path sends
                // it on a later pass.
                if (!local && subscription.ordinary.remove(packed)) subscription.sent.remove(packed);
                if (local) {
                    subscription.ordinary.add(packed);
                    subscription.sent.add(packed);
                    continue;
                }
                if (subscription.sent.contains(packed) || budget == 0) continue;
                // The chunk is only looked up, not loaded. If it is not fully loaded it stays
                // unsent, uses no budget and is retried on a later tick.
                ChunkAccess chunk = world.getChunkSource().getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false);
                if (chunk instanceof LevelChunk full) {
                    Platform.sendVanilla(player, (Packet) new ClientboundLevelChunkWithLightPacket(full,
                        world.getChunkSource().getLightEngine(), null, null));
                    subscription.sent.add(packed);
                    budget--;
                }
            }
        }
        // Subscriptions of players no longer in this level are dropped.
        subscriptions.keySet().retainAll(present);
    }

    public static boolean watches(ServerPlayer player, ChunkPos pos) {
        var subscriptions = WORLDS.get(player.level());
        var subscription = subscriptions == null ? null : subscriptions.get(player.getUUID());
        // The player object must match, so a reconnected player is not seen as watching.
        return subscription != null && subscription.player.get() == player
            && subscription.sent.contains(pos.pack());
    }

    /**
     * Keeps the chunks around a carried entity loaded on the server.
     */
    static void keepCarried(Entity entity) {
        if (entity.level() instanceof ServerLevel world) {
            ChunkPos pos = entity.chunkPosition();
            world.getChunkSource().addTicketWithRadius(TICKET, pos, 2);
        }
    }

    public static List<ServerPlayer> watchers(ServerLevel world, ChunkPos pos,
            List<ServerPlayer> ordinary) {
        var subscriptions = WORLDS.get(world);
        // With no subscriptions the given list is returned as is; otherwise the result is an
        // unmodifiable copy listing each player once.
        if (subscriptions == null || subscriptions.isEmpty()) return ordinary;
        ArrayList<ServerPlayer> result = new ArrayList<>(ordinary);
        for (var subscription : subscriptions.values()) {
            ServerPlayer player = subscription.player.get();
            if (player != null && subscription.sent.contains(pos.pack()) && !result.contains(player)) {
                result.add(player);
            }
        }
        return List.copyOf(result);
    }
}
