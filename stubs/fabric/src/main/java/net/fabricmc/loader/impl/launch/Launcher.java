// Stand-in for Fabric Loader's game start: runs the mods' entrypoints, then ticks the stand-in server (and, started as a client, the stand-in client).
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.mixin.client.SingleplayerServerAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import org.lwjgl.glfw.GLFW;

/**
 * {@code java -javaagent:<fabric stand-in jar>[=client] -cp <class path> net.fabricmc.loader.impl.launch.Launcher
 * [--client [--creative]] [--fast] [ticks]}: runs the given number of ticks (else until stopped), 20 a second or,
 * with --fast, as fast as possible; with --creative the world is created in creative (else survival). Tests start the
 * program the same way with {@link #start} and {@link #tick}. A client has no window: its keys, mouse buttons, pointer
 * and wheel come from standard input, one line each (see {@link #input}), and what the window would show is printed.
 */
public final class Launcher {
    private static MinecraftServer server;
    private static boolean client;
    private static GameType gameType = GameType.SURVIVAL;

    private Launcher() {
    }

    public static void main(String[] args) {
        boolean client = false;
        boolean fast = false;
        long ticks = -1;
        for (String arg : args) {
            switch (arg) {
                case "--client" -> client = true;
                case "--creative" -> gameType = GameType.CREATIVE;
                case "--fast" -> fast = true;
                default -> ticks = Long.parseLong(arg);
            }
        }
        MinecraftServer started = start(client);
        if (client) {
            Thread keys = new Thread(Launcher::readKeys, "Launcher keys");
            keys.setDaemon(true);
            keys.start();
        }
        long next = System.nanoTime();
        for (long tick = 0; ticks < 0 || tick < ticks; tick++) {
            tick(started);
            if (!fast) {
                next += 50_000_000L;
                LockSupport.parkNanos(next - System.nanoTime());
            }
        }
        System.out.println("[Launcher] ran " + ticks + " ticks");
    }

    /**
     * Applies the mixins, runs the entrypoints and creates the server with a flat overworld, once per process;
     * returns that server. A client (the mixin configs' client lists applied, the client entrypoints run after the
     * main ones) plays on it as the local player, in the overworld.
     */
    public static synchronized MinecraftServer start(boolean client) {
        if (!MixinAgent.installed() || MixinAgent.client() != client) {
            throw new IllegalStateException("start the JVM with -javaagent:<fabric stand-in jar>" + (client ? "=client" : ""));
        }
        if (server == null) {
            MixinAgent.applyAll();
            Bootstrap.bootStrap();
            for (JsonObject mod : ModJsons.all()) {
                for (String name : entrypoints(mod, "main")) {
                    ((ModInitializer) create(name)).onInitialize();
                }
            }
            if (client) {
                for (JsonObject mod : ModJsons.all()) {
                    for (String name : entrypoints(mod, "client")) {
                        ((ClientModInitializer) create(name)).onInitializeClient();
                    }
                }
                server = join();
            } else {
                server = new MinecraftServer();
                server.addLevel(new ServerLevel(server, new PrimaryLevelData(GameType.SURVIVAL), Level.OVERWORLD, null));
            }
            Launcher.client = client;
        }
        return server;
    }

    /**
     * The client opens a singleplayer world "world" (flat overworld, survival or with --creative creative) on a
     * server that this launcher ticks, its own thread not started. The user joins it as its owner with an offline
     * profile, as the host has no account, and the client handles at once what the server sent it on joining: the
     * login, its position and the chunks around it.
     */
    private static IntegratedServer join() {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server;
        try {
            server = new IntegratedServer(minecraft.getLevelSource().validateAndCreateAccess("world"), "world",
                    gameType, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = minecraft.getUser().getName();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        server.setSingleplayerProfile(profile);
        Connection serverEnd = new Connection();
        Connection clientEnd = new Connection(serverEnd);
        new ClientPacketListener(minecraft, profile, clientEnd);
        server.getPlayerList().placeNewPlayer(serverEnd, new ServerPlayer(server, server.overworld(), profile),
                new CommonListenerCookie(profile));
        ((SingleplayerServerAccess) minecraft).setSingleplayerServer(server);
        clientEnd.handleReceived();
        return server;
    }

    /**
     * One server tick; after each level's tick its END_WORLD_TICK callbacks run (fabric/mixin). Then, when started
     * as a client, one client tick, after which its END_CLIENT_TICK callbacks run (fabric/mixin/client), and one
     * frame of the client level.
     */
    public static void tick(MinecraftServer server) {
        server.tickServer(() -> true);
        if (client) {
            Minecraft.getInstance().tick();
            Minecraft.getInstance().renderFrame();
        }
    }

    /** The window's input: each line of standard input is handed to {@link #input}. */
    private static void readKeys() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) input(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One line of the window's input, which reaches the client at its next tick (at once on the client's thread):
     * {@code press <key>} or {@code release <key>} (key names as InputConstants reads them, e.g. key.keyboard.w,
     * key.mouse.right), {@code move <x> <y>} (the pointer's new position in the window, in pixels) or
     * {@code scroll <amount>} (the wheel, positive away from the user).
     */
    public static void input(String line) {
        String[] words = line.trim().split("\\s+");
        Minecraft minecraft = Minecraft.getInstance();
        long window = minecraft.getWindow().handle();
        try {
            if (words.length == 2 && (words[0].equals("press") || words[0].equals("release"))) {
                InputConstants.Key key = InputConstants.getKey(words[1]);
                int action = words[0].equals("press") ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE;
                minecraft.execute(() -> {
                    if (key.getType() == InputConstants.Type.MOUSE) {
                        minecraft.mouseHandler.onButton(window, new MouseButtonInfo(key.getValue(), 0), action);
                    } else {
                        minecraft.keyboardHandler.keyPress(window, action, new KeyEvent(key.getValue(), 0, 0));
                    }
                });
                return;
            }
            if (words.length == 3 && words[0].equals("move")) {
                double x = Double.parseDouble(words[1]);
                double y = Double.parseDouble(words[2]);
                minecraft.execute(() -> minecraft.mouseHandler.onMove(window, x, y));
                return;
            }
            if (words.length == 2 && words[0].equals("scroll")) {
                double amount = Double.parseDouble(words[1]);
                minecraft.execute(() -> minecraft.mouseHandler.onScroll(window, 0.0, amount));
                return;
            }
        } catch (NumberFormatException e) {
            // A number that is not one: the usage is shown.
        }
        System.out.println("[Launcher] press <key> | release <key> | move <x> <y> | scroll <amount>, e.g. press key.keyboard.w");
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick(server);
        }
    }

    private static Iterable<String> entrypoints(JsonObject mod, String kind) {
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        return ModJsons.names(entrypoints == null ? null : entrypoints.get(kind), "value", true);
    }

    private static Object create(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + name, e);
        }
    }
}
