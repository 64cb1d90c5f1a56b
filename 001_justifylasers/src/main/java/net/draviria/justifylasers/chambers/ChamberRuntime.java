/*
 * Keeps one lazily loaded chamber State per server and drives a test chamber from the Overworld
 * tick. load reads the manifest, progress and origin files from the world folder. When the
 * progress file exists the chamber is in run mode: settings become read-only, and tick onboards
 * each new player, tracks checkpoints and finishes, counts time and persists progress through
 * save. Outside run mode the tick still advances timeline, temporal and music updates. marker lets
 * a creative author place the spawn, finish and checkpoints, and each marker write ends with
 * reload so the cached State matches the files.
 */
package net.draviria.justifylasers.chambers;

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

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.network.ChamberMusicPacket;
import net.draviria.justifylasers.network.ChamberRunPacket;
import net.draviria.justifylasers.platform.NbtCompat;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.platform.PlayerInventoryData;
import net.draviria.justifylasers.portal.TemporalBuilding;
import net.draviria.justifylasers.portal.TemporalCubes;
import net.draviria.justifylasers.portal.TemporalPortals;
import net.draviria.justifylasers.registry.ModPortals;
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
     * Progress sets and the checkpoint map are keyed by the player's UUID string. The notified
     * maps hold weak player references, so a rejoin, which yields a new ServerPlayer object, fails
     * the identity check and triggers a resend.
     */
    public static final class State {
        public volatile ChamberManifest manifest; public volatile ChamberTimelineBuilder.Job timelineJob; private boolean timelineActivated; private volatile PortalConfig portal; private final Map<UUID, WeakReference<ServerPlayer>> musicNotified = new HashMap<>(); private final Map<UUID, String> musicTracks = new HashMap<>(); private final Map<UUID, ChamberTimeline> timelineNotified = new HashMap<>();
        public final Set<String> initialized = new HashSet<>(), finished = new HashSet<>(); public final Map<String, Integer> checkpoint = new HashMap<>(); public volatile boolean complete; public volatile long ticks; public boolean run; public ChamberOrigin origin; private final Map<UUID, WeakReference<ServerPlayer>> notified = new HashMap<>();
        private final Set<UUID> completionNotified = new HashSet<>();
    }
    /**
     * Weak keys let a stopped server's State be collected. state() returns null until loaded() or
     * reload() has created one.
     */
    private static final Map<MinecraftServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    public static State state(MinecraftServer server) { return STATES.get(server); }
    private static State loaded(MinecraftServer server) { return STATES.computeIfAbsent(server, ChamberRuntime::load); }
    /**
     * Uses the chamber's resolved portal settings, and falls back to the global config when no
     * manifest is loaded or loading failed.
     */
    public static PortalConfig config(MinecraftServer server) { State state = loaded(server); return state.portal == null ? PortalConfig.get() : state.portal; }
    public static boolean settingsEditable(MinecraftServer server) { State state = loaded(server); return state.manifest == null || !state.run; }
    public static boolean configure(MinecraftServer server, PortalConfig config) throws IOException { State state = loaded(server); if (state.manifest == null) return false; settings(server, state.manifest.settings().withPortal(config)); return true; }
    /**
     * The manifest is written before the cached fields change, so a failed write throws and leaves
     * the State as it was.
     */
    public static void settings(MinecraftServer server, ChamberSettings settings) throws IOException { State state = loaded(server); if (state.manifest == null || state.run) throw new IOException("Chamber rules are read-only during a test"); ChamberManifest updated = state.manifest.settings(settings); updated.write(world(server).resolve("justify-chamber.json")); state.portal = settings.resolve(); state.manifest = updated; }
    public static Path world(MinecraftServer server) { return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize(); }
    public static void reload(MinecraftServer server) { STATES.put(server, load(server)); }
    /**
     * Any exception from the reads below, including a malformed UUID in the progress file, clears
     * manifest and portal. The server then runs as if no chamber existed, because tick returns
     * early without a manifest.
     */
    private static State load(MinecraftServer server) {
        State state = new State(); Path path = world(server);
        try { if (Files.isRegularFile(path.resolve("justify-chamber.json"))) {
            state.manifest = ChamberManifest.read(path.resolve("justify-chamber.json")); state.run = Files.exists(path.resolve("justify-chamber-run.json"));
            // A manifest without portal settings is filled from the current global config and
            // rewritten, so later loads resolve the same values even if the global config changes.
            if (state.manifest.settings().portal().isEmpty()) { state.manifest = state.manifest.settings(state.manifest.settings().withPortal(PortalConfig.get())); state.manifest.write(path.resolve("justify-chamber.json")); }
            state.portal = state.manifest.settings().resolve(); if (state.run) {
                JsonObject data = ChamberManifest.JSON.fromJson(new String(ChamberArchive.readSmall(path.resolve("justify-chamber-run.json"), 65536), StandardCharsets.UTF_8), JsonObject.class);
                // The origin is kept only when it matches this manifest. An unreadable origin file
                // leaves it null, which disables run packets but not the run itself.
                try { ChamberOrigin origin = ChamberOrigin.read(path.resolve("justify-chamber-online.json")); if (origin != null && origin.matches(state.manifest)) state.origin = origin; } catch (IOException ignored) { }
                // Parsing each id through UUID and back normalises its text, so the keys compare
                // equal with getStringUUID() in tick.
                if (data.has("initialized")) for (JsonElement id : data.getAsJsonArray("initialized")) state.initialized.add(UUID.fromString(id.getAsString()).toString()); if (data.has("finished")) for (JsonElement id : data.getAsJsonArray("finished")) state.finished.add(UUID.fromString(id.getAsString()).toString());
                if (data.has("ticks")) state.ticks = Math.max(0L, data.get("ticks").getAsLong()); state.complete = data.has("complete") && data.get("complete").getAsBoolean(); if (data.has("checkpoint")) for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("checkpoint").entrySet()) state.checkpoint.put(UUID.fromString(e.getKey()).toString(), e.getValue().getAsInt());
            } } } catch (Exception e) { state.manifest = null; state.portal = null; JustifyLasers.LOGGER.error("Could not load test chamber state", e); }
        return state;
    }
    /**
     * Writes the whole progress snapshot atomically. A failure is only logged, so in-memory
     * progress is kept and written again on the next save.
     */
    private static void save(MinecraftServer server, State state) {
        try { JsonObject json = new JsonObject(); json.add("initialized", ChamberManifest.JSON.toJsonTree(state.initialized)); json.add("finished", ChamberManifest.JSON.toJsonTree(state.finished)); json.add("checkpoint", ChamberManifest.JSON.toJsonTree(state.checkpoint));
            json.addProperty("ticks", state.ticks); json.addProperty("complete", state.complete);
            ChamberManifest.atomicWrite(world(server).resolve("justify-chamber-run.json"), ChamberManifest.JSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { JustifyLasers.LOGGER.error("Could not save chamber progress", e); }
    }
    public static void tick(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) return; MinecraftServer server = level.getServer(); State state = loaded(server); if (state.manifest == null) return;
        ChamberTimelineBuilder.tick(level);
        // Temporal portals are activated once per State when the chamber has a timeline; reload
        // builds a fresh State, so they activate again.
        if (!state.timelineActivated && state.manifest.settings().timeline() != null) { TemporalPortals.activate(level); state.timelineActivated = true; }
        // Everything up to the run check also runs while drafting; the rest runs only in run mode.
        TemporalBuilding.tick(level); TemporalCubes.tick(level); if (level.getGameTime() % 5L == 0L) music(server, state); if (!state.run) return;
        // The clock advances every tick while anyone is online and the run is incomplete, but
        // players are scanned only every fifth tick.
        if (!state.complete && !server.getPlayerList().getPlayers().isEmpty()) state.ticks++; if (level.getGameTime() % 5L != 0L) return; boolean changed = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) { String id = player.getStringUUID();
            // initialized.add is true only the first time a UUID is seen in this run, and the set
            // is saved, so onboarding happens once per player even across restarts.
            if (state.initialized.add(id)) { player.setGameMode(GameType.ADVENTURE); player.getInventory().clearContent(); try { Path file = world(server).resolve("justify-chamber-start.dat");
                // A saved start inventory replaces the cleared one. Without it the player gets the
                // triple gun for timeline chambers and the plain gun otherwise. A failure is
                // logged and onboarding still teleports the player.
                if (Files.isRegularFile(file)) PlayerInventoryData.load(player.getInventory(), NbtCompat.list(ChamberWorldData.decode(ChamberArchive.readSmall(file, 1048576)), "Inventory", 10));
                else player.getInventory().add(new ItemStack(state.manifest.settings().timeline() == null ? ModPortals.PORTAL_GUN : ModPortals.TRIPLE_PORTAL_GUN)); } catch (Exception e) { JustifyLasers.LOGGER.error("Could not restore chamber start inventory", e); }
                ChamberManifest.Point p = state.manifest.spawn(); player.teleportTo(level, p.x(), p.y(), p.z(), Set.of(), p.yaw(), p.pitch(), false); setRespawn(player, p); changed = true; }
            // Checkpoints only move forward: an index is taken only when it is higher than the
            // stored one. The map updates inside the loop, so a player near several checkpoints
            // ends on the highest.
            if (player.isAlive() && !player.isSpectator() && player.level() == level) { for (int i = 0; i < state.manifest.checkpoints().size(); i++) if (near(player, state.manifest.checkpoints().get(i)) && state.checkpoint.getOrDefault(id, -1) < i) { state.checkpoint.put(id, i); setRespawn(player, state.manifest.checkpoints().get(i)); changed = true; player.sendOverlayMessage(Component.translatable("jtc.checkpoint")); }
                if (state.manifest.finish() != null && near(player, state.manifest.finish()) && state.finished.add(id)) changed = true; }
        }
        // Completion needs at least manifest.players() distinct finishers, counted across the run
        // including players now offline. For example, 1234 ticks is reported as 61.7 seconds.
        if (!state.complete && state.finished.size() >= state.manifest.players()) { state.complete = true; changed = true; for (ServerPlayer p : server.getPlayerList().getPlayers()) p.sendSystemMessage(Component.translatable("jtc.completed", String.format(Locale.ROOT, "%.1f", state.ticks / 20.0))); }
        // Saves on any change, and otherwise every 200 ticks, which persists the running tick
        // count.
        if (changed || level.getGameTime() % 200L == 0L) save(server, state);
        // Run packets go out only when an origin was loaded. Each online player gets one on first
        // sight or rejoin, plus one more once they have finished a completed run, tracked by
        // completionNotified.
        if (state.origin != null) { HashSet<UUID> online = new HashSet<>(); for (ServerPlayer p : server.getPlayerList().getPlayers()) { UUID id = p.getUUID(); online.add(id); boolean completed = state.complete && state.finished.contains(p.getStringUUID());
                if (state.notified.get(id) == null || state.notified.get(id).get() != p || (completed && !state.completionNotified.contains(id))) { Platform.sendChamberRun(p, new ChamberRunPacket(state.origin, state.manifest.title(), completed, state.ticks)); state.notified.put(id, new WeakReference<>(p)); if (completed) state.completionNotified.add(id); } }
            // Pruning to online players makes a returning player receive the packet again.
            state.notified.keySet().retainAll(online); state.completionNotified.retainAll(online); }
    }
    /**
     * Resends the music packet to a player who is new or rejoined, or whose last sent track or
     * timeline differs from the manifest. Entries for offline players are dropped, so those
     * players get the packet again on return.
     */
    private static void music(MinecraftServer server, State state) {
        HashSet<UUID> online = new HashSet<>(); String track = state.manifest.settings().music();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) { UUID id = player.getUUID(); online.add(id);
            if (state.musicNotified.get(id) == null || state.musicNotified.get(id).get() != player || !track.equals(state.musicTracks.get(id)) || !Objects.equals(state.manifest.settings().timeline(), state.timelineNotified.get(id))) {
                Platform.sendChamberMusic(player, new ChamberMusicPacket(state.manifest.id(), track, state.manifest.settings().timeline())); state.musicNotified.put(id, new WeakReference<>(player)); state.musicTracks.put(id, track); state.timelineNotified.put(id, state.manifest.settings().timeline()); } }
        state.musicNotified.keySet().retainAll(online); state.musicTracks.keySet().retainAll(online); state.timelineNotified.keySet().retainAll(online);
    }
    /**
     * Inclusive distances of 1 on x and z and 1.5 on y; for a point at (10,64,10), a player at
     * (10.9,65.4,9.2) counts as near.
     */
    private static boolean near(ServerPlayer p, ChamberManifest.Point point) { return Math.abs(p.getX()-point.x())<=1 && Math.abs(p.getZ()-point.z())<=1 && Math.abs(p.getY()-point.y())<=1.5; }
    /**
     * Overwrites inventory slots 0 to 8 with one of each of the nine authoring items, discarding
     * whatever those slots held.
     */
    public static void authorKit(ServerPlayer player) { ItemLike[] items = {ModPortals.PORTAL_GUN, ModPortals.PORTAL_SURFACE, ModPortals.NON_PORTAL_SURFACE, ModPortals.WEIGHTED_CUBE_ITEM, ModPortals.FLOOR_BUTTON, ModPortals.ANTLINE, ModPortals.PORTAL_DOOR, ModPortals.PORTAL_LASER_EMITTERS[0], ModPortals.PORTAL_LASER_RECEIVERS[0]};
        for (int i = 0; i < items.length; i++) player.getInventory().setItem(i, new ItemStack(items[i])); }
    /**
     * The respawn block is the one containing the point, so (10.7,64,-3.2) becomes (10,64,-4); the
     * point's yaw and pitch are kept.
     */
    private static void setRespawn(ServerPlayer p, ChamberManifest.Point point) { p.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(Level.OVERWORLD, BlockPos.containing(point.x(), point.y(), point.z()), point.yaw(), point.pitch()), true), false); }
    public static ChamberManifest.Point point(ServerPlayer p) { return new ChamberManifest.Point(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()); }
    /**
     * Type 0 sets the spawn and saves the author's inventory as the start inventory, 1 sets the
     * finish, 2 appends a checkpoint up to 64, and 3 clears the checkpoints. Other values rewrite
     * the manifest unchanged. The method refuses once the run file exists, so a draft can't change
     * during a test.
     */
    public static void marker(ServerPlayer player, int type) throws IOException { MinecraftServer server = player.level().getServer(); Path path = world(server);
        if (!player.isCreative() || player.level().dimension() != Level.OVERWORLD || Files.exists(path.resolve("justify-chamber-run.json"))) throw new IOException("Markers require a creative chamber draft in the Overworld");
        ChamberManifest old = ChamberManifest.read(path.resolve("justify-chamber.json")); ChamberManifest.Point point = point(player);
        ArrayList<ChamberManifest.Point> checkpoints = new ArrayList<>(old.checkpoints()); if (type == 2) { if (checkpoints.size() >= 64) throw new IOException("Checkpoint limit reached"); checkpoints.add(point); }
        if (type == 3) checkpoints.clear();
        old.markers(type == 0 ? point : old.spawn(), type == 1 ? point : old.finish(), checkpoints).write(path.resolve("justify-chamber.json"));
        if (type == 0) { CompoundTag tag = new CompoundTag(); tag.put("Inventory", PlayerInventoryData.save(player.getInventory())); ChamberManifest.atomicWrite(path.resolve("justify-chamber-start.dat"), ChamberWorldData.encode(tag)); }
        reload(server); }
    private ChamberRuntime() { }
}
