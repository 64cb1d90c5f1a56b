// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: only the members the program calls.
package net.minecraft.client.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;

/**
 * The server of a singleplayer world, in the client's process. Made without a world folder it is ticked by its
 * maker (the launcher), in the server directory's "world"; made for a saved world it holds that folder and, once
 * started, ticks on its own thread 20 times a second until halted, then lets the folder go. A halted server ticks
 * no more.
 */
public class IntegratedServer extends MinecraftServer {
    private final LevelStorageSource.LevelStorageAccess storage;
    private final WorldData worldData;
    private volatile Thread runningThread = Thread.currentThread();
    private volatile boolean running = true;

    public IntegratedServer() {
        this.storage = null;
        this.worldData = () -> "world";
    }

    public IntegratedServer(LevelStorageSource.LevelStorageAccess storage, String levelName, GameType gameType,
            ChunkGenerator generator) {
        this.storage = storage;
        this.worldData = () -> levelName;
        addLevel(new ServerLevel(this, new PrimaryLevelData(gameType), Level.OVERWORLD, generator));
    }

    /** Runs the server on its own thread. */
    public void start() {
        runningThread = new Thread(this::run, "Server thread");
        runningThread.start();
    }

    private void run() {
        long next = System.nanoTime();
        while (running) {
            tickServer(() -> true);
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        try {
            storage.close();
        } catch (IOException ignored) {
            // The folder's lock goes with the process at the latest.
        }
    }

    @Override
    public void tickServer(BooleanSupplier hasTimeLeft) {
        if (!running) return;
        if (storage == null) runningThread = Thread.currentThread();
        super.tickServer(hasTimeLeft);
    }

    /** Stops ticking; with wait, returns once a server thread of its own has ended. */
    public void halt(boolean wait) {
        running = false;
        if (wait && storage != null && Thread.currentThread() != runningThread) {
            try {
                runningThread.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The thread the server ticks on. */
    public Thread getRunningThread() {
        return runningThread;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /** Opens the world to other players on a port; the stand-in has no network, so it never succeeds. */
    public boolean publishServer(MultiplayerScope scope, GameType gameMode, boolean allowCommands, int port) {
        return false;
    }

    /** Whether the world is open to other players; the stand-in never opens it. */
    public boolean isPublished() {
        return false;
    }

    @Override
    public Path getWorldPath(LevelResource resource) {
        return storage == null ? super.getWorldPath(resource) : storage.getLevelPath(resource);
    }
}
