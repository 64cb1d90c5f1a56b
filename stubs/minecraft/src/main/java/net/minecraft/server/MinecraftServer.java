// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only the members the program calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The server, run from the working directory: its levels by dimension, its players and its tick.
 * The launcher adds the levels and calls tickServer in its loop; tasks handed to execute from other
 * threads run at the next tick.
 */
public class MinecraftServer implements Executor {
    private final Path serverDirectory = Path.of("").toAbsolutePath();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, Map<Identifier, Tag>> dataFiles = new HashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RegistryAccess registryAccess = new RegistryAccess.ImmutableRegistryAccess(Stream.concat(
            BuiltInRegistries.REGISTRY.stream(), Stream.<Registry<?>>of(RegistryDataLoader.load(Registries.DAMAGE_TYPE,
                    json -> new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat())),
                    RegistryDataLoader.load(Registries.BIOME, json -> new Biome()))).toList());
    private final ReloadableServerRegistries.Holder reloadableRegistries =
            new ReloadableServerRegistries.Holder(RegistryDataLoader.load(Registries.LOOT_TABLE, LootTable::read));
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private GameProfile singleplayerProfile;
    private int tickCount;

    /** Loading the data packs binds their tags to the entries of the built-in registries, as the game does on start. */
    public MinecraftServer() {
        BuiltInRegistries.REGISTRY.stream().forEach(RegistryDataLoader::bindTags);
    }

    /** Adds a level; the overworld gets its initial spawn on being added. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        if (level.dimension() == Level.OVERWORLD) {
            setInitialSpawn(level, (ServerLevelData) level.getLevelData(), false, false, null);
        }
    }

    /** The spawn goes on top of the column at (0, 0), facing south. */
    private static void setInitialSpawn(ServerLevel level, ServerLevelData data, boolean bonusChest, boolean debug,
            LevelLoadListener listener) {
        BlockPos spawn = new BlockPos(0, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        data.setSpawn(LevelData.RespawnData.of(level.dimension(), spawn, 0, 0));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The built-in registries and the data packs' damage types and biomes. */
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The data packs' loot tables. */
    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: queued tasks, then every level and every player connection. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        serverThread = Thread.currentThread();
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickChildren(hasTimeLeft);
    }

    public void tickChildren(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        for (ServerPlayer player : playerList.getPlayers()) player.connection.tick();
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    /** The saved data files of a dimension's folder in the world, by id; they live as long as the server. */
    public Map<Identifier, Tag> dataFiles(ResourceKey<Level> dimension) {
        return dataFiles.computeIfAbsent(dimension, key -> new HashMap<>());
    }

    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.id());
    }

    public void setSingleplayerProfile(GameProfile profile) {
        singleplayerProfile = profile;
    }

    public boolean isSingleplayer() {
        return singleplayerProfile != null;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return singleplayerProfile != null && singleplayerProfile.name().equals(player.name());
    }

    /** Who may join a world opened to other players. */
    public enum MultiplayerScope {
        LAN
    }
}
