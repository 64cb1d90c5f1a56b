/*
 * Keeps one cached chamber state per server, built from the world folder's chamber manifest and,
 * during a test, its run-progress file. The Overworld tick drives a run: it counts time, sets up
 * players seen for the first time, records checkpoints and finishes, and saves progress. Settings
 * and marker edits write the manifest to disk first and then update or rebuild the cached state.
 * Music, timeline and run-status packets are resent to a player only when something they depend on
 * changes. Edits are refused once a run file exists.
 */
package net.draviria.justifylasers.loader.neoforge.chambers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.network.ChamberMusicPacket;
import net.draviria.justifylasers.loader.neoforge.network.ChamberRunPacket;
import net.draviria.justifylasers.loader.neoforge.platform.NbtCompat;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.platform.PlayerInventoryData;
import net.draviria.justifylasers.loader.neoforge.portal.TemporalBuilding;
import net.draviria.justifylasers.loader.neoforge.portal.TemporalCubes;
import net.draviria.justifylasers.loader.neoforge.portal.TemporalPortals;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

public final class ChamberRuntime {

    /**
     * Weak keys let a stopped server's state be garbage-collected. The synchronized wrapper
     * serialises lookups and lazy loading.
     */
    private static final Map<MinecraftServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A null manifest means the world has no chamber or loading it failed. run is true when
     * justify-chamber-run.json existed at load time. Player ids in initialized, finished and
     * checkpoint are canonical UUID strings, so they match getStringUUID.
     */
    public static final class State {
        public volatile ChamberManifest manifest;
        public volatile ChamberTimelineBuilder.Job timelineJob;
        /**
         * Stays false until the first tick that finds a timeline. TemporalPortals.activate
         * therefore runs once per loaded state.
         */
        private boolean timelineActivated;
        private volatile PortalConfig portal;
        /**
         * These three maps record what was last sent to each player. The weak reference spots a
         * different ServerPlayer object for the same UUID and forces a resend.
         */
        private final Map<UUID, WeakReference<ServerPlayer>> musicNotified = new HashMap<>();
        private final Map<UUID, String> musicTracks = new HashMap<>();
        private final Map<UUID, ChamberTimeline> timelineNotified = new HashMap<>();
        public final Set<String> initialized = new HashSet<>();
        public final Set<String> finished = new HashSet<>();
        /**
         * Maps a player id to the highest checkpoint index reached. A missing entry counts as -1.
         */
        public final Map<String, Integer> checkpoint = new HashMap<>();
        public volatile boolean complete;
        public volatile long ticks;
        public boolean run;
        public ChamberOrigin origin;
        /**
         * Run packets already sent, tracked separately from the music maps.
         */
        private final Map<UUID, WeakReference<ServerPlayer>> notified = new HashMap<>();
        private final Set<UUID> completionNotified = new HashSet<>();
    }

    /**
     * Returns null if nothing has loaded the state yet; it does not load it.
     */
    public static State state(MinecraftServer server) {
        return STATES.get(server);
    }

    private static State loaded(MinecraftServer server) {
        return STATES.computeIfAbsent(server, ChamberRuntime::load);
    }

    /**
     * Falls back to the global PortalConfig when no chamber settings were resolved, either because
     * there is no manifest or because loading failed.
     */
    public static PortalConfig config(MinecraftServer server) {
        State state = loaded(server);
        return state.portal == null ? PortalConfig.get() : state.portal;
    }

    public static boolean settingsEditable(MinecraftServer server) {
        State state = loaded(server);
        return state.manifest == null || !state.run;
    }

    /**
     * Returns false without a manifest. Otherwise it overwrites every known option with the values
     * from config and persists through settings, which throws during a run.
     */
    public static boolean configure(MinecraftServer server, PortalConfig config) throws IOException {
        State state = loaded(server);
        if (state.manifest == null) return false;
        settings(server, state.manifest.settings().withPortal(config));
        return true;
    }

    /**
     * The file is written before the cached fields change, so a failed write leaves the in-memory
     * state as it was.
     */
    public static void settings(MinecraftServer server, ChamberSettings settings) throws IOException {
        State state = loaded(server);
        if (state.manifest == null || state.run) throw new IOException("Chamber rules are read-only during a test");
        ChamberManifest updated = state.manifest.settings(settings);
        updated.write(world(server).resolve("justify-chamber.json"));
        state.portal = settings.resolve();
        state.manifest = updated;
    }

    public static Path world(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }

    /**
     * Replaces the cached state with a fresh load and drops all notification tracking. Music and
     * run packets are therefore resent on the next qualifying tick.
     */
    public static void reload(MinecraftServer server) {
        STATES.put(server, load(server));
    }

    /**
     * Without a manifest file this returns an empty state. Manifests with no portal settings get
     * the current global config written into them. Any failure, such as bad JSON, an oversized
     * file or a malformed UUID, nulls the manifest and portal so the chamber is treated as absent.
     */
    private static State load(MinecraftServer server) {
        State state = new State();
        Path path = world(server);
        try {
            if (Files.isRegularFile(path.resolve("justify-chamber.json"))) {
                state.manifest = ChamberManifest.read(path.resolve("justify-chamber.json"));
                state.run = Files.exists(path.resolve("justify-chamber-run.json"));
                if (state.manifest.settings().portal().isEmpty()) {
                    state.manifest = state.manifest.settings(state.manifest.settings().withPortal(PortalConfig.get()));
                    state.manifest.write(path.resolve("justify-chamber.json"));
                }
                state.portal = state.manifest.settings().resolve();
                if (state.run) {
                    // readSmall caps the run file at 65536 bytes.
                    JsonObject data = ChamberManifest.JSON.fromJson(new String(ChamberArchive.readSmall(path.resolve("justify-chamber-run.json"), 65536), StandardCharsets.UTF_8), JsonObject.class);
                    try {
                        // The origin file is optional. If it is missing, unreadable or does not
                        // match the manifest, origin stays null and no run packets are sent.
                        ChamberOrigin origin = ChamberOrigin.read(path.resolve("justify-chamber-online.json"));
                        if (origin != null && origin.matches(state.manifest)) state.origin = origin;
                    } catch (IOException ignored) {}
                    if (data.has("initialized")) for (JsonElement id : data.getAsJsonArray("initialized"))
                        state.initialized.add(UUID.fromString(id.getAsString()).toString());
                    if (data.has("finished")) for (JsonElement id : data.getAsJsonArray("finished"))
                        state.finished.add(UUID.fromString(id.getAsString()).toString());
                    // Negative stored times are clamped to zero.
                    if (data.has("ticks")) state.ticks = Math.max(0, data.get("ticks").getAsLong());
                    state.complete = data.has("complete") && data.get("complete").getAsBoolean();
                    if (data.has("checkpoint")) for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("checkpoint").entrySet())
                        state.checkpoint.put(UUID.fromString(e.getKey()).toString(), e.getValue().getAsInt());
                }
            }
        } catch (Exception e) {
            state.manifest = null;
            state.portal = null;
            JustifyLasers.LOGGER.error("Could not load test chamber state", e);
        }
        return state;
    }

    /**
     * Errors are only logged, so progress since the last successful save exists only in memory.
     */
    private static void save(MinecraftServer server, State state) {
        try {
            JsonObject json = new JsonObject();
            json.add("initialized", ChamberManifest.JSON.toJsonTree(state.initialized));
            json.add("finished", ChamberManifest.JSON.toJsonTree(state.finished));
            json.add("checkpoint", ChamberManifest.JSON.toJsonTree(state.checkpoint));
            json.addProperty("ticks", state.ticks);
            json.addProperty("complete", state.complete);
            ChamberManifest.atomicWrite(world(server).resolve("justify-chamber-run.json"), ChamberManifest.JSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { JustifyLasers.LOGGER.error("Could not save chamber progress", e); }
    }

    /**
     * Temporal ticks and music also run in draft mode. Only the code after the run check needs an
     * active test. The timer advances every tick, but player checks happen every fifth game tick.
     */
    public static void tick(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) return;
        MinecraftServer server = level.getServer();
        State state = loaded(server);
        if (state.manifest == null) return;
        ChamberTimelineBuilder.tick(level);
        if (!state.timelineActivated && state.manifest.settings().timeline() != null) {
            TemporalPortals.activate(level);
            state.timelineActivated = true;
        }
        TemporalBuilding.tick(level);
        TemporalCubes.tick(level);
        if (level.getGameTime() % 5 == 0) music(server, state);
        if (!state.run) return;
        // Time stops once the run is complete or when nobody is online.
        if (!state.complete && !server.getPlayerList().getPlayers().isEmpty()) state.ticks++;
        if (level.getGameTime() % 5 != 0) return;
        boolean changed = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String id = player.getStringUUID();
            // add returns true only the first time a player id is seen in this run. The id is
            // persisted, so setup happens once per player even across restarts.
            if (state.initialized.add(id)) {
                player.setGameMode(GameType.ADVENTURE);
                player.getInventory().clearContent();
                try {
                    Path file = world(server).resolve("justify-chamber-start.dat");
                    // Restores the inventory captured by the start marker; 10 is the NBT compound
                    // tag type. Without that file, players get a portal gun, or the triple gun
                    // when a timeline exists.
                    if (Files.isRegularFile(file)) PlayerInventoryData.load(player.getInventory(),
                        NbtCompat.list(ChamberWorldData.decode(ChamberArchive.readSmall(file, 1048576)), "Inventory", 10));
                    else player.getInventory().add(new ItemStack(state.manifest.settings().timeline() == null
                        ? ModPortals.PORTAL_GUN : ModPortals.TRIPLE_PORTAL_GUN));
                } catch (Exception e) { JustifyLasers.LOGGER.error("Could not restore chamber start inventory", e); }
                ChamberManifest.Point p = state.manifest.spawn();
                player.teleportTo(level, p.x(), p.y(), p.z(), Set.of(), p.yaw(), p.pitch(), false);
                setRespawn(player, p);
                changed = true;
            }
            // Only living, non-spectator players who are in this level can claim checkpoints or
            // the finish.
            if (player.isAlive() && !player.isSpectator() && player.level() == level) {
                for (int i = 0; i < state.manifest.checkpoints().size(); i++) {
                    // A checkpoint is taken only if its index beats the stored one. Walking back
                    // past an earlier checkpoint never lowers the respawn point, and standing near
                    // several checkpoints ends on the highest.
                    if (near(player, state.manifest.checkpoints().get(i)) && state.checkpoint.getOrDefault(id, -1) < i) {
                        state.checkpoint.put(id, i);
                        setRespawn(player, state.manifest.checkpoints().get(i));
                        changed = true;
                        player.sendOverlayMessage(Component.translatable("jtc.checkpoint"));
                    }
                }
                // finished.add makes each player's finish count only once.
                if (state.manifest.finish() != null && near(player, state.manifest.finish()) && state.finished.add(id)) changed = true;
            }
        }
        // The run completes when the finish count reaches the manifest's player count. For
        // example, ticks = 1234 is shown as 61.7 seconds.
        if (!state.complete && state.finished.size() >= state.manifest.players()) {
            state.complete = true;
            changed = true;
            for (ServerPlayer p : server.getPlayerList().getPlayers())
                p.sendSystemMessage(Component.translatable("jtc.completed", String.format(Locale.ROOT, "%.1f", state.ticks / 20.0)));
        }
        // Saves on any change, and otherwise every 200 game ticks (10 seconds).
        if (changed || level.getGameTime() % 200 == 0) save(server, state);
        if (state.origin != null) {
            Set<UUID> online = new HashSet<>();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                UUID id = p.getUUID();
                online.add(id);
                boolean completed = state.complete && state.finished.contains(p.getStringUUID());
                // Resends when the player is first seen, when their player object has changed, or
                // once after they complete the run.
                if (state.notified.get(id) == null || state.notified.get(id).get() != p
                    || completed && !state.completionNotified.contains(id)) {
                    Platform.sendChamberRun(p, new ChamberRunPacket(state.origin, state.manifest.title(), completed, state.ticks));
                    state.notified.put(id, new WeakReference<>(p));
                    if (completed) state.completionNotified.add(id);
                }
            }
            // Pruning players who went offline makes a rejoin trigger a fresh packet.
            state.notified.keySet().retainAll(online);
            state.completionNotified.retainAll(online);
        }
    }

    private static void music(MinecraftServer server, State state) {
        Set<UUID> online = new HashSet<>();
        String track = state.manifest.settings().music();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            online.add(id);
            // track cannot be null here because ChamberSettings replaces a null music id with
            // NONE.
            if (state.musicNotified.get(id) == null || state.musicNotified.get(id).get() != player
                    || !track.equals(state.musicTracks.get(id))
                    || !Objects.equals(state.manifest.settings().timeline(), state.timelineNotified.get(id))) {
                Platform.sendChamberMusic(player, new ChamberMusicPacket(
                    state.manifest.id(), track, state.manifest.settings().timeline()));
                state.musicNotified.put(id, new WeakReference<>(player));
                state.musicTracks.put(id, track);
                state.timelineNotified.put(id, state.manifest.settings().timeline());
            }
        }
        state.musicNotified.keySet().retainAll(online);
        state.musicTracks.keySet().retainAll(online);
        state.timelineNotified.keySet().retainAll(online);
    }

    /**
     * Matches within 1 block horizontally and 1.5 blocks vertically, bounds inclusive. For
     * example, a point at (10, 64, 10) matches a player at (10.9, 65.4, 9.2).
     */
    private static boolean near(ServerPlayer p, ChamberManifest.Point point) {
        return Math.abs(p.getX() - point.x()) <= 1 && Math.abs(p.getZ() - point.z()) <= 1 && Math.abs(p.getY() - point.y()) <= 1.5;
    }

    /**
     * Overwrites hotbar slots 0 to 8 with these nine items.
     */
    public static void authorKit(ServerPlayer player) {
        ItemLike[] items = {ModPortals.PORTAL_GUN, ModPortals.PORTAL_SURFACE, ModPortals.NON_PORTAL_SURFACE,
            ModPortals.WEIGHTED_CUBE_ITEM, ModPortals.FLOOR_BUTTON, ModPortals.ANTLINE, ModPortals.PORTAL_DOOR,
            ModPortals.PORTAL_LASER_EMITTERS[0], ModPortals.PORTAL_LASER_RECEIVERS[0]};
        for (int i = 0; i < items.length; i++) player.getInventory().setItem(i, new ItemStack(items[i]));
    }

    /**
     * The respawn is forced in the Overworld at the block containing the point, so x = -0.3
     * becomes block -1.
     */
    private static void setRespawn(ServerPlayer p, ChamberManifest.Point point) {
        p.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(
            Level.OVERWORLD, BlockPos.containing(point.x(), point.y(), point.z()), point.yaw(), point.pitch()), true), false);
    }

    public static ChamberManifest.Point point(ServerPlayer p) { return new ChamberManifest.Point(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()); }

    // type: 0 = start, 1 = finish, 2 = add checkpoint, 3 = clear checkpoints
    public static void marker(ServerPlayer player, int type) throws IOException {
        // Requires a creative player in the Overworld with no run file; otherwise it throws. The
        // manifest is read from disk rather than the cache, and any other type value rewrites it
        // unchanged. The closing reload brings the cache in line with the new file.
        MinecraftServer server = player.level().getServer();
        Path path = world(server);
        if (!player.isCreative() || player.level().dimension() != Level.OVERWORLD || Files.exists(path.resolve("justify-chamber-run.json")))
            throw new IOException("Markers require a creative chamber draft in the Overworld");
        ChamberManifest old = ChamberManifest.read(path.resolve("justify-chamber.json"));
        ChamberManifest.Point point = point(player);
        ArrayList<ChamberManifest.Point> checkpoints = new ArrayList<>(old.checkpoints());
        if (type == 2) {
            // At most 64 checkpoints can be stored.
            if (checkpoints.size() >= 64) throw new IOException("Checkpoint limit reached");
            checkpoints.add(point);
        }
        if (type == 3) checkpoints.clear();
        old.markers(type == 0 ? point : old.spawn(), type == 1 ? point : old.finish(), checkpoints)
            .write(path.resolve("justify-chamber.json"));
        // The start marker also snapshots the author's inventory, which tick gives to each new
        // player.
        if (type == 0) {
            CompoundTag n = new CompoundTag();
            n.put("Inventory", PlayerInventoryData.save(player.getInventory()));
            ChamberManifest.atomicWrite(path.resolve("justify-chamber-start.dat"), ChamberWorldData.encode(n));
        }
        reload(server);
    }

    private ChamberRuntime() {}
}
