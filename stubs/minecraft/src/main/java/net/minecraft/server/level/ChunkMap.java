// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: what each player's client is sent of its level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/**
 * Each player's client holds the chunks of its view (ServerPlayer.getChunkTrackingView): when the view moves, the
 * client is told its new centre, sent the chunks that entered it and told to forget those that left it. Each entity has
 * a tracker (ServerEntity) that sends it to the players that see it.
 */
public class ChunkMap {
    private final ServerLevel level;
    private final Map<ServerPlayer, ChunkTrackingView> views = new HashMap<>();
    private final Map<Entity, ServerEntity> entityMap = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Brings the player's client up to the player's current view. */
    public void move(ServerPlayer player) {
        if (player.connection == null) return;
        ChunkTrackingView now = player.getChunkTrackingView();
        ChunkTrackingView before = views.put(player, now);
        if (now.equals(before)) return;
        player.connection.send(new ClientboundSetChunkCacheCenterPacket(now.center().x(), now.center().z()));
        if (before != null) {
            before.forEach(pos -> {
                if (!now.contains(pos)) player.connection.send(new ClientboundForgetLevelChunkPacket(pos));
            });
        }
        now.forEach(pos -> {
            if (before == null || !before.contains(pos)) {
                player.connection.send(new ClientboundLevelChunkWithLightPacket(level.getChunk(pos.x(), pos.z()),
                    level.getChunkSource().getLightEngine(), null, null));
            }
        });
    }

    /** The players whose clients hold the chunk. */
    public List<ServerPlayer> getPlayers(ChunkPos pos) {
        List<ServerPlayer> players = new ArrayList<>();
        views.forEach((player, view) -> {
            if (view.contains(pos)) players.add(player);
        });
        return players;
    }

    /**
     * After the level's tick: the players' views follow them (players that left the level are dropped), the trackers
     * of removed entities remove them from the clients, and every entity's tracker pairs its players and sends what
     * changed.
     */
    public void tick() {
        views.keySet().removeIf(player -> player.level() != level || player.isRemoved());
        for (ServerPlayer player : level.players()) move(player);
        for (Iterator<Map.Entry<Entity, ServerEntity>> it = entityMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Entity, ServerEntity> entry = it.next();
            if (entry.getKey().isRemoved() || entry.getKey().level() != level) {
                entry.getValue().removed();
                it.remove();
            }
        }
        for (Entity entity : level.getAllEntities()) {
            ServerEntity tracker = entityMap.computeIfAbsent(entity, e -> new ServerEntity(level, e));
            tracker.updatePlayers();
            tracker.sendChanges();
        }
    }
}
