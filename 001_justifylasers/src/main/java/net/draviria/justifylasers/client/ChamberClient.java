/*
 * Coordinates the client side of test chambers: menus, world creation, loading, leaving, and the
 * library and online operations. Long file and network operations go through work, which runs them
 * one at a time on a background thread. work reports progress and status through shared static
 * fields and hands each result back to Minecraft's client thread. Edits to the open world are sent
 * to the integrated server thread with server.execute, and the outcome comes back through
 * minecraft.execute. During creation, tick watches for the new world by name and writes its
 * manifest. While menuActive is set, present wraps vanilla screens in chamber styling. The
 * identify helpers record which signed-in account owns a project and refuse to re-assign one owned
 * by another account.
 */
package net.draviria.justifylasers.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.chambers.ChamberArchive;
import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.chambers.ChamberCompatibility;
import net.draviria.justifylasers.chambers.ChamberLibrary;
import net.draviria.justifylasers.chambers.ChamberManifest;
import net.draviria.justifylasers.chambers.ChamberProgress;
import net.draviria.justifylasers.chambers.ChamberRuntime;
import net.draviria.justifylasers.chambers.ChamberTrash;
import net.draviria.justifylasers.client.chambers.ChamberMenuMedia;
import net.draviria.justifylasers.client.chambers.ChamberMusic;
import net.draviria.justifylasers.client.chambers.ChamberOnlinePlay;
import net.draviria.justifylasers.client.chambers.ChamberOnlineSettings;
import net.draviria.justifylasers.client.screen.ChamberAuthorScreen;
import net.draviria.justifylasers.client.screen.ChamberBrowserLoginScreen;
import net.draviria.justifylasers.client.screen.ChamberConfirmScreen;
import net.draviria.justifylasers.client.screen.ChamberCreateScreen;
import net.draviria.justifylasers.client.screen.ChamberHubScreen;
import net.draviria.justifylasers.client.screen.ChamberLoadingScreen;
import net.draviria.justifylasers.client.screen.ChamberMainScreen;
import net.draviria.justifylasers.client.screen.ChamberOptionsScreen;
import net.draviria.justifylasers.client.screen.ChamberPublicationScreen;
import net.draviria.justifylasers.client.screen.ChamberResultScreen;
import net.draviria.justifylasers.client.screen.ChamberScreen;
import net.draviria.justifylasers.client.screen.ChamberServerSettingsScreen;
import net.draviria.justifylasers.client.screen.ChamberSettingsPage;
import net.draviria.justifylasers.client.screen.ClientSettingsScreen;
import net.draviria.justifylasers.client.screen.PhysxGpuInstallScreen;
import net.draviria.justifylasers.client.screen.PortalGunViewScreen;
import net.draviria.justifylasers.client.screen.PortalServerScreen;
import net.draviria.justifylasers.client.screen.TagGunViewScreen;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.platform.ChamberWorldLoader;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.Platform;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Client orchestration for test chambers.
 *
 * <p>Library file and archive operations run on a single background thread,
 * one at a time, while their progress and status are shown to the player.</p>
 */
public final class ChamberClient {
    /**
     * The single-thread executor makes submitted operations run in order, never in parallel, so
     * two library jobs cannot touch the same files at once.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Justify chamber files");
        // A daemon thread does not keep the JVM alive, so quitting the game is not held up by an
        // idle or unfinished worker.
        t.setDaemon(true);
        return t;
    });
    /** True while a chamber operation is running; further operations are ignored until it ends. */
    public static volatile boolean busy;
    /**
     * Rounded worker progress in per cent.
     *
     * <p>The worker writes this value from its I/O thread and Minecraft reads
     * it when building the screen.</p>
     */
    public static volatile int progress;
    /** Progress of the world being created or loaded, in per cent. */
    public static int worldProgress;
    /** User-visible stage text. Worker exceptions are translated before they reach the public status field. */
    public static volatile Component status = Component.empty();
    /**
     * Id of the chamber being authored; it is non-null only between create and the moment tick
     * recognises the new world, and it becomes the manifest id.
     */
    private static UUID creating;
    /** Name of the world being created; used to recognise it once it has loaded. */
    private static String creatingName;
    /** Whether the world creator has already been configured for the current creation. */
    private static boolean prepared;
    /**
     * Makes sure the result screen opens at most once per integrated server; tick resets it
     * whenever the server instance changes.
     */
    private static boolean resultShown;
    /**
     * The last integrated server that tick saw, compared by identity to detect that a new world
     * session has started.
     */
    private static MinecraftServer current;
    /** True while screens belong to Test Chamber browsing and are wrapped in chamber presentation. */
    public static boolean menuActive;
    /** Parent screen supplied only for the next world-creation UI pass. */
    private static Screen createParent;
    /** Player count for the chamber being created, either 1 or 2. */
    private static int creatingPlayers = 1;

    /** Creates a localised Test Chamber component with a stable key prefix. */
    public static Component text(String key, Object... args) {
        // Every key gets the same prefix, e.g. text("saved") resolves the translation key
        // "jtc.saved", and args fill the translation's placeholders.
        return Component.translatable("jtc." + key, args);
    }

    /** Returns the chamber library for the game and save directories. */
    public static ChamberLibrary library() {
        // Builds a new library from the game directory and the save base directory on every call;
        // nothing is cached between calls.
        Minecraft minecraft = Minecraft.getInstance();
        return new ChamberLibrary(minecraft.gameDirectory.toPath(), minecraft.getLevelSource().getBaseDir());
    }

    /** Returns the recovery store for the game and save directories. */
    public static ChamberTrash trash() {
        Minecraft minecraft = Minecraft.getInstance();
        return new ChamberTrash(minecraft.gameDirectory.toPath(), minecraft.getLevelSource().getBaseDir());
    }

    /**
     * Returns the signed-in account name for projects it owns or that have no
     * creator yet; otherwise the project's saved author.
     */
    public static String author(ChamberManifest manifest) {
        // Example: signed in and the manifest has no creator gives the account name; signed out
        // always gives manifest.author(), whoever created the project.
        ChamberOnlineSettings.Config config = ChamberOnlineSettings.get();
        return ChamberOnlineSettings.signedIn()
                && (manifest.creator() == null || manifest.creator().matches(config.address(), config.user().id()))
                ? config.user().name() : manifest.author();
    }

    /** A project can be adopted by the current account, but not silently taken from another one. */
    public static boolean editable(ChamberManifest manifest) {
        ChamberOnlineSettings.Config config = ChamberOnlineSettings.get();
        // Being signed out counts as editable even for a project with a creator, so only a
        // signed-in account that differs from the creator is refused.
        return manifest.creator() == null || !ChamberOnlineSettings.signedIn()
                || manifest.creator().matches(config.address(), config.user().id());
    }

    /**
     * With a null user the manifest comes back unchanged. A creator from another address or user
     * id raises the "not_owner" failure, which fail shows as "online.error.not_owner". Otherwise
     * the author name and creator are replaced with the given account's.
     */
    private static ChamberManifest identify(ChamberManifest manifest, String address, ChamberCatalog.User user)
            throws IOException {
        if (user == null) {
            return manifest;
        }
        if (manifest.creator() != null && !manifest.creator().matches(address, user.id())) {
            throw new ChamberCatalog.Failure("not_owner");
        }
        return manifest.authored(user.name(), new ChamberManifest.Creator(address, user.id()));
    }

    /**
     * Passes the stored user only when signed in, so offline edits leave ownership as it is
     * instead of failing.
     */
    private static ChamberManifest identify(ChamberManifest manifest) throws IOException {
        ChamberOnlineSettings.Config config = ChamberOnlineSettings.get();
        return identify(manifest, config.address(), ChamberOnlineSettings.signedIn() ? config.user() : null);
    }

    /** Asks before performing a destructive or externally visible library action. */
    public static void confirm(Screen parent, String key, String name, Runnable accepted) {
        Minecraft minecraft = Minecraft.getInstance();
        // The parent is restored before accepted runs, so an accepted action that opens its own
        // screen, such as a progress screen, is not overwritten afterwards.
        minecraft.gui.setScreen(new ConfirmScreen(yes -> {
            minecraft.gui.setScreen(parent);
            if (yes) {
                accepted.run();
            }
        }, text(key + ".title"), text(key + ".body", name), text(key + ".yes"), text("cancel")));
    }

    /** Opens the top-level chamber menu from the client interface. */
    public static void open(Screen parent) {
        // Clearing creating stops tick from later matching a half-abandoned creation, and stops
        // present from wrapping the world creator.
        creating = null;
        status = Component.empty();
        menuActive = true;
        Minecraft.getInstance().gui.setScreen(new ChamberMainScreen(parent));
    }

    /** Starts vanilla's world creator for a new chamber. */
    public static void create(Screen parent) {
        // Each creation starts from fresh state: a new id, an unconfigured creator, one player and
        // zero world progress.
        creating = UUID.randomUUID();
        prepared = false;
        creatingPlayers = 1;
        worldProgress = 0;
        createParent = parent;
        menuActive = true;
        // If the vanilla creator is cancelled, it returns straight to the caller's screen.
        CreateWorldScreen.openFresh(Minecraft.getInstance(), () -> Minecraft.getInstance().gui.setScreen(parent));
    }

    /**
     * Any value other than 2 is stored as 1, e.g. 0 or 3 both become 1.
     */
    public static void createPlayers(int players) {
        creatingPlayers = players == 2 ? 2 : 1;
    }

    /**
     * Clears the creation marker and the remembered name and parent, so tick no longer waits for
     * the world and present stops wrapping the creator.
     */
    public static void cancelCreate() {
        creating = null;
        creatingName = null;
        createParent = null;
    }

    /** Wraps supported Vanilla interface states with chamber presentation without changing their behaviour. */
    public static Screen present(Screen screen) {
        // Returns the screen untouched when chambers are off, outside the chamber menu, or when it
        // is null or already a ChamberScreen; the last check stops a screen from being wrapped
        // twice.
        if (!JustifyApi.chambers() || !menuActive || screen == null || screen instanceof ChamberScreen) {
            return screen;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // awaitingParent is used once and then cleared, so only the next server-settings screen is
        // placed under that parent.
        if (screen instanceof PortalServerScreen server && ChamberServerSettingsScreen.awaitingParent != null) {
            ChamberScreen parent = ChamberServerSettingsScreen.awaitingParent;
            ChamberServerSettingsScreen.awaitingParent = null;
            return new ChamberServerSettingsScreen(parent, server.getMenu());
        }
        if (screen instanceof ClientSettingsScreen || screen instanceof PortalGunViewScreen
                || screen instanceof TagGunViewScreen || screen instanceof PhysxGpuInstallScreen) {
            // When the requested settings screen is already somewhere under the current page, the
            // page found by ancestor is reused instead of nesting another wrapper.
            if (minecraft.gui.screen() instanceof ChamberSettingsPage settings) {
                ChamberSettingsPage previous = settings.ancestor(screen);
                if (previous != null) {
                    return previous;
                }
            }
            // Without a chamber screen on top, the page gets a fallback parent chain of options,
            // main menu and title screen, so backing out still leads somewhere valid.
            ChamberScreen parent = minecraft.gui.screen() instanceof ChamberScreen chamber
                    ? chamber : new ChamberOptionsScreen(new ChamberMainScreen(new TitleScreen()));
            return new ChamberSettingsPage(parent, screen);
        }
        if (creating != null && screen instanceof CreateWorldScreen create) {
            // The vanilla creator is initialised at the current GUI-scaled window size before the
            // wrapper takes it, and only while a chamber creation is in progress.
            create.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
            return new ChamberCreateScreen(createParent, create);
        }
        if (screen instanceof ConfirmScreen confirm) {
            return new ChamberConfirmScreen(confirm);
        }
        if (screen instanceof GenericMessageScreen || screen instanceof LevelLoadingScreen
                || screen instanceof ProgressScreen) {
            return new ChamberLoadingScreen(screen);
        }
        return screen;
    }

    /** Configures the world creator once for chamber authoring, preferring the test-chamber preset. */
    public static void prepareCreate(CreateWorldScreen screen) {
        // The prepared flag keeps this to one run per creation, so choices the player changes
        // afterwards are not reset when the creator calls in again.
        if (creating == null || prepared) {
            return;
        }
        prepared = true;
        WorldCreationUiState creator = screen.getUiState();
        ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET,
                GameVersion.id("justify_portal_gun", "test_chamber"));
        // If the test-chamber preset is not among the normal presets, the world type is left at
        // the creator's default rather than failing.
        WorldCreationUiState.WorldTypeEntry type = creator.getNormalPresetList().stream()
                .filter(t -> t.preset().is(key)).findFirst().orElse(null);
        if (type != null) {
            creator.setWorldType(type);
        }
        // Authoring defaults: a localised default name, creative mode, peaceful difficulty,
        // commands on, no mob spawning and inventories kept on death.
        creator.setName(text("new_name").getString());
        creator.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
        creator.setDifficulty(Difficulty.PEACEFUL);
        creator.setAllowCommands(true);
        creator.getGameRules().set(GameRules.SPAWN_MOBS, false, null);
        creator.getGameRules().set(GameRules.KEEP_INVENTORY, true, null);
    }

    /** Remembers the name of the world being created so it can be recognised once loaded. */
    public static void creatingLevel(CreateWorldScreen screen) {
        // The name is recorded only for chamber creations; tick compares it with the loaded
        // world's level name.
        if (creating != null) {
            worldProgress = 0;
            creatingName = screen.getUiState().getName();
        }
    }

    /**
     * Runs every client tick: it drives online play, menu media and music, then handles a finished
     * creation and a completed chamber run on the integrated server.
     */
    public static void tick(Minecraft minecraft) {
        if (!JustifyApi.chambers()) {
            return;
        }
        ChamberOnlinePlay.tick(minecraft);
        ChamberMenuMedia.tick(minecraft);
        ChamberMusic.tick(minecraft);
        // A player in a world with no screen open means the chamber menu has been left, so later
        // vanilla screens are no longer wrapped.
        if (minecraft.player != null && minecraft.gui.screen() == null) {
            menuActive = false;
        }
        IntegratedServer server = minecraft.getSingleplayerServer();
        // A different server instance (or none) marks a new session, so a result screen may be
        // shown again in it.
        if (server != current) {
            current = server;
            resultShown = false;
        }
        // The steps below need both a local server and a player; remote worlds and the menus stop
        // here.
        if (server == null || minecraft.player == null) {
            return;
        }
        // creating is cleared at once, before the server task runs, so a later tick cannot queue a
        // second manifest write for the same world.
        if (creating != null && Objects.equals(creatingName, server.getWorldData().getLevelName())) {
            UUID id = creating;
            creating = null;
            // The name, author and player id are copied into locals because the server task runs
            // later, after the static fields may have changed.
            String name = creatingName;
            String author = minecraft.getUser().getName();
            // The server task looks the creator up again by UUID.
            UUID playerId = minecraft.player.getUUID();
            // Manifest writing, the runtime reload and handing out the author kit all run on the
            // server thread; the player is looked up again there and the task does nothing if they
            // have gone.
            server.execute(() -> {
                try {
                    ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                    if (p == null) {
                        return;
                    }
                    // Every new chamber requires the API and portal gun at the library version,
                    // plus this mod when lasers are enabled.
                    HashMap<String, String> required = new HashMap<>();
                    required.put("justify_api", ChamberLibrary.version());
                    required.put("justify_portal_gun", ChamberLibrary.version());
                    if (JustifyApi.lasers()) {
                        required.put("justifylasers", ChamberLibrary.version());
                    }
                    // The title is cut to at most 80 characters, e.g. a 100-character world name
                    // keeps its first 80. The manifest has no creator yet, so identify only adds
                    // the signed-in account and never raises not_owner here.
                    ChamberManifest manifest = identify(new ChamberManifest(
                            1, id, 1, name.substring(0, Math.min(80, name.length())), author, "",
                            SharedConstants.getCurrentVersion().name(), required, creatingPlayers,
                            ChamberRuntime.point(p), null, List.of()));
                    // The server's current portal configuration is copied into the manifest
                    // settings before the file is first written.
                    manifest = manifest.settings(manifest.settings().withPortal(PortalConfig.get(server)));
                    manifest.write(ChamberRuntime.world(server).resolve("justify-chamber.json"));
                    ChamberRuntime.reload(server);
                    ChamberRuntime.authorKit(p);
                    // Screen and status changes go back to the client thread; the creation ends by
                    // closing every screen so the player lands in the new world.
                    minecraft.execute(() -> {
                        worldProgress = 100;
                        status = Component.empty();
                        menuActive = false;
                        minecraft.gui.setScreen(null);
                    });
                } catch (Exception e) {
                    // Failures are reported on the client thread because fail changes screens and
                    // status.
                    minecraft.execute(() -> fail(e));
                }
            });
        }
        // The result screen opens only when a run's state is complete with no origin, has not been
        // shown for this server, and no other screen is open.
        ChamberRuntime.State state = ChamberRuntime.state(server);
        if (state != null && state.origin == null && state.complete && !resultShown
                && minecraft.gui.screen() == null) {
            resultShown = true;
            minecraft.gui.setScreen(new ChamberResultScreen(state.manifest, state.ticks));
        }
    }

    /**
     * Runs a player-requested chamber operation without blocking rendering.
     *
     * <p>Progress stays below 100 per cent until the operation has returned.
     * {@code done} is run on Minecraft's client thread.</p>
     */
    public static <T> void work(String message, Operation<T> operation, Consumer<T> done) {
        // A request made while another operation is running is dropped without notice, and its
        // done callback never runs.
        if (busy) {
            return;
        }
        busy = true;
        progress = 0;
        status = text(message);
        IO.submit(() -> {
            try (ChamberProgress.Scope tracker = ChamberProgress.listen(
                    p -> progress = Math.max(progress, Math.min(99, (int) Math.floor(p * 100.0))))) {
                // Runs on the worker thread, so the operation must not touch screens itself; UI
                // work belongs in done.
                T value = operation.run();
                // The result is handed to the client thread, and busy is cleared there before done
                // runs, so done may start another operation.
                Minecraft.getInstance().execute(() -> {
                    progress = 100;
                    busy = false;
                    status = Component.empty();
                    done.accept(value);
                });
            } catch (Exception e) {
                // busy is cleared before fail runs, so the player can retry from the screen that
                // fail leaves open.
                Minecraft.getInstance().execute(() -> {
                    busy = false;
                    fail(e);
                });
            }
        });
    }

    /** Logs a failed chamber operation and reports it to the player, asking to sign in again where needed. */
    public static void fail(Exception e) {
        JustifyLasers.LOGGER.error("Test chamber operation failed", e);
        // Catalog failures show a translated message for their code. Other exceptions show their
        // message, or the class name when there is none, e.g. a bare IOException shows
        // "IOException".
        status = e instanceof ChamberCatalog.Failure failure
                ? text("online.error." + failure.code)
                : text("error", Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
        Minecraft minecraft = Minecraft.getInstance();
        if (e instanceof ChamberCatalog.Failure coded
                && Set.of("session_expired", "sign_in_required", "account_disabled").contains(coded.code)) {
            try {
                ChamberOnlineSettings.forget();
            } catch (IOException ignored) {
            }
            // Expired or missing sign-ins open the browser login on top of the current screen,
            // unless it is already open. A disabled account only gets the status message.
            if (!coded.code.equals("account_disabled")
                    && !(minecraft.gui.screen() instanceof ChamberBrowserLoginScreen)) {
                minecraft.gui.setScreen(new ChamberBrowserLoginScreen(
                        minecraft.gui.screen(), ChamberOnlineSettings.get().address()));
            }
        }
        // Outside a world, a failure that leaves the player on a message or loading screen sends
        // them to the chamber hub instead of a screen that would never advance.
        if (minecraft.level == null && (minecraft.gui.screen() instanceof GenericMessageScreen
                || minecraft.gui.screen() instanceof ChamberLoadingScreen)) {
            minecraft.gui.setScreen(new ChamberHubScreen(new ChamberMainScreen(new TitleScreen())));
        }
    }

    /** Rejects projects whose Minecraft revision or dependency features are not actually installed. */
    public static void check(ChamberManifest manifest) throws IOException {
        // The Minecraft version must match exactly by name; a project saved under any other
        // version is refused.
        if (!manifest.minecraft().equals(SharedConstants.getCurrentVersion().name())) {
            throw new IOException("Requires Minecraft " + manifest.minecraft());
        }
        // Each required mod must be loaded. Only the four chamber mods named below also go through
        // the version compatibility rules; any other mod just needs to be present.
        for (Map.Entry<String, String> dep : manifest.requires().entrySet()) {
            if (!Platform.isModLoaded(dep.getKey())) {
                throw new IOException("Required mod missing: " + dep.getKey());
            }
            if (Set.of("justify_api", "justifylasers", "justify_portal_gun", "justify_test_chambers")
                    .contains(dep.getKey()) && !compatibleVersion(dep.getValue(), ChamberLibrary.version())) {
                throw new IOException("Requires " + dep.getKey() + " " + dep.getValue());
            }
        }
    }

    /** Delegates to the shared chamber compatibility rules. */
    public static boolean compatibleVersion(String required, String current) {
        return ChamberCompatibility.accepts(required, current);
    }

    /** Exports a finished draft and uploads the archive to the catalog, off Minecraft's main thread. */
    public static void publish(ChamberLibrary.Entry entry, Screen parent) {
        // The order of steps matters: only drafts qualify, and the account is fetched before any
        // file is touched. The manifest is checked, must have a finish, and is stamped with owner
        // and publication version, then the export fills 0–40 % and the upload 40–100 %.
        work("online.publishing", () -> {
            Minecraft minecraft = Minecraft.getInstance();
            ChamberCatalog api = ChamberOnlineSettings.api();
            Path archive;
            if (entry.kind() != ChamberLibrary.Kind.DRAFT) {
                throw new IOException("Select an author project");
            }
            ChamberCatalog.User user = api.me();
            // Storage access on the world folder is held while the manifest is rewritten and the
            // archive exported, and it is released before the upload starts.
            try (LevelStorageSource.LevelStorageAccess session = minecraft.getLevelSource()
                    .validateAndCreateAccess(entry.path().getFileName().toString())) {
                ChamberManifest m = ChamberManifest.read(entry.path().resolve("justify-chamber.json"));
                check(m);
                if (m.finish() == null) {
                    throw new IOException(text("need_finish").getString());
                }
                // Throws "not_owner" if the draft belongs to another account, so nothing is
                // written or uploaded in that case.
                m = identify(m, ChamberOnlineSettings.get().address(), user).publication(ChamberLibrary.version());
                m.write(entry.path().resolve("justify-chamber.json"));
                try (ChamberProgress.Scope progress = ChamberProgress.range(0, 0.4)) {
                    archive = library().export(entry.path(), m);
                }
            }
            try (ChamberProgress.Scope progress = ChamberProgress.range(0.4, 1)) {
                return api.publish(archive, ChamberProgress.callback());
            }
        }, receipt -> {
            // The receipt's status picks the status message, and the publication screen opens over
            // the given parent.
            status = text("online.status." + receipt.status());
            Minecraft.getInstance().gui.setScreen(
                    new ChamberPublicationScreen(parent, entry.manifest().title(), receipt));
        });
    }

    /** Downloads an installable remote archive and, when requested, creates a run copy to play. */
    public static void download(ChamberCatalog.Remote entry, Screen parent, boolean play) {
        // The connection settings are read on the calling thread, before the worker starts, so the
        // download uses the address current at the time of the request.
        ChamberOnlineSettings.Config connection = ChamberOnlineSettings.get();
        work("online.downloading", () -> {
            check(entry.manifest());
            // The download goes to a staging file with a random name, and the finally block
            // deletes it whether the import succeeds or fails.
            Path file = library().folder("staging").resolve(UUID.randomUUID() + ".download");
            try {
                try (ChamberProgress.Scope progress = ChamberProgress.range(0, 0.65)) {
                    new ChamberCatalog(connection.address(), "").download(entry, file, ChamberProgress.callback());
                }
                Path imported;
                // Progress split: with play, download 0–65 %, import 65–85 % and run copy 85–100
                // %; without play, the import takes 65–100 %.
                try (ChamberProgress.Scope progress = ChamberProgress.range(0.65, play ? 0.85 : 1)) {
                    imported = library().importArchive(file);
                }
                // The imported project records the catalog address and remote entry it came from.
                library().rememberSource(imported, connection.address(), entry);
                if (!play) {
                    return imported;
                }
                try (ChamberProgress.Scope progress = ChamberProgress.range(0.85, 1)) {
                    return library().newRun(imported, false);
                }
            } finally {
                Files.deleteIfExists(file);
            }
        }, path -> {
            if (play) {
                load(path, parent);
            } else {
                status = text("online.downloaded");
            }
        });
    }

    /** Opens a chamber world through the platform world loader. */
    public static void load(Path world, Screen parent) {
        // menuActive is set so the loading screens shown while the world opens get chamber
        // styling, and world progress restarts at zero.
        menuActive = true;
        worldProgress = 0;
        Minecraft minecraft = Minecraft.getInstance();
        ChamberWorldLoader.open(minecraft, parent, world.getFileName().toString());
    }

    /**
     * Templates get a new run copy, created with the edit flag, before loading. Drafts, and
     * anything opened for editing, have ownership stamped first. Other kinds load in place.
     */
    public static void play(ChamberLibrary.Entry entry, Screen parent, boolean edit) {
        work("loading", () -> {
            check(entry.manifest());
            Path path = entry.kind() == ChamberLibrary.Kind.TEMPLATE
                    ? library().newRun(entry.path(), edit) : entry.path();
            if (edit || entry.kind() == ChamberLibrary.Kind.DRAFT) {
                try (LevelStorageSource.LevelStorageAccess session = Minecraft.getInstance().getLevelSource()
                        .validateAndCreateAccess(path.getFileName().toString())) {
                    Path file = path.resolve("justify-chamber.json");
                    // Rewrites the manifest through identify, so a draft owned by another
                    // signed-in account fails with not_owner and is not loaded.
                    identify(ChamberManifest.read(file)).write(file);
                }
            }
            return path;
        }, path -> load(path, parent));
    }

    /** Installs a user-selected archive after checking its manifest. */
    public static void importFile(Path source, Runnable done) {
        // The manifest is read and checked before the archive is installed, so an incompatible
        // archive is refused without anything being added to the library.
        work("importing", () -> {
            ChamberManifest m = ChamberArchive.manifest(source);
            check(m);
            return library().importArchive(source);
        }, p -> {
            status = text("imported");
            done.run();
        });
    }

    /**
     * A normal export stamps the publication version and leaves an archive. A test export keeps
     * the manifest as it is, turns the archive into a fresh run and loads it.
     */
    public static void export(ChamberLibrary.Entry entry, boolean test, Screen parent) {
        work("exporting", () -> {
            Minecraft minecraft = Minecraft.getInstance();
            try (LevelStorageSource.LevelStorageAccess session = minecraft.getLevelSource()
                    .validateAndCreateAccess(entry.path().getFileName().toString())) {
                ChamberManifest manifest = ChamberManifest.read(entry.path().resolve("justify-chamber.json"));
                check(manifest);
                // Only a real export rewrites the manifest on disk; a test export passes the
                // in-memory manifest unchanged.
                if (!test) {
                    manifest = manifest.publication(ChamberLibrary.version());
                    manifest.write(entry.path().resolve("justify-chamber.json"));
                }
                Path archive;
                // Progress split: with test, export 0–70 % and run copy 70–100 %; without test,
                // the export takes the full range.
                try (ChamberProgress.Scope progress = ChamberProgress.range(0, test ? 0.7 : 1)) {
                    archive = library().export(entry.path(), manifest);
                }
                if (test) {
                    try (ChamberProgress.Scope progress = ChamberProgress.range(0.7, 1)) {
                        return library().newRun(archive, false);
                    }
                }
                return archive;
            }
        }, path -> {
            if (test) {
                load(path, parent);
            } else {
                status = text("exported", path.getFileName().toString());
                // The hub reloads its list so the new archive appears.
                if (parent instanceof ChamberHubScreen hub) {
                    hub.refresh();
                }
            }
        });
    }

    /**
     * Returns cleanly from either creator or run and optionally starts a draft test.
     *
     * <p>The worker waits for the integrated server thread to stop before the
     * saved world is read, so a test archive is only created once saving has
     * finished.</p>
     */
    public static void leave(boolean test) {
        // There are two paths: remote worlds are simply disconnected, while local worlds are
        // saved, waited for, and then reopened in the hub or exported as a test.
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        // Without an integrated server, leaving means disconnecting and showing the hub; if no
        // level is loaded, nothing happens.
        if (server == null) {
            if (minecraft.level != null) {
                minecraft.level.disconnect(Component.translatable("menu.quit"));
                minecraft.disconnect(new TitleScreen(), false);
                minecraft.gui.setScreen(new ChamberHubScreen(new TitleScreen()));
            }
            return;
        }
        // The world path and state are read while the server is still available, because after the
        // disconnect they are needed by the worker.
        Path world = ChamberRuntime.world(server);
        ChamberRuntime.State state = ChamberRuntime.state(server);
        ChamberManifest manifest = state == null ? null : state.manifest;
        // A test requires a finish point; without one, the player stays in the world and only the
        // status changes.
        if (test && (manifest == null || manifest.finish() == null)) {
            status = text("need_finish");
            return;
        }
        menuActive = true;
        worldProgress = 0;
        minecraft.level.disconnect(Component.translatable("menu.quit"));
        // The disconnect shows a saving message, and the worker then waits until the server has
        // actually stopped.
        minecraft.disconnect(new GenericMessageScreen(text("saving")), false);
        work("saving", () -> {
            // Polls every 25 ms for up to 30 seconds (30,000,000,000 ns); past that deadline the
            // operation fails instead of reading a half-saved world.
            long deadline = System.nanoTime() + 30_000_000_000L;
            while (server.getRunningThread().isAlive()) {
                if (System.nanoTime() > deadline) {
                    throw new IOException("World is still saving; try again from the library");
                }
                Thread.sleep(25);
            }
            // A run marker file beside the manifest makes the entry a run; otherwise it is treated
            // as a draft.
            return new ChamberLibrary.Entry(Files.exists(world.resolve("justify-chamber-run.json"))
                    ? ChamberLibrary.Kind.RUN : ChamberLibrary.Kind.DRAFT,
                    world, ChamberManifest.read(world.resolve("justify-chamber.json")));
        }, saved -> {
            // The hub is focused on the chamber just left, and the second argument is true only
            // for drafts.
            ChamberHubScreen hub = new ChamberHubScreen(
                    new TitleScreen(), saved.kind() == ChamberLibrary.Kind.DRAFT)
                    .focus(saved.manifest().id());
            if (test) {
                // A test goes straight into a test export, with the hub as parent, and the
                // resulting run is loaded.
                export(saved, true, hub);
            } else {
                minecraft.gui.setScreen(hub);
            }
        });
    }

    /** Asks the server to record a chamber marker of the given type for the current player. */
    public static void mark(int type) {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) {
            return;
        }
        // The player is passed by UUID and looked up on the server thread; if they have gone,
        // nothing is recorded.
        UUID id = minecraft.player.getUUID();
        server.execute(() -> {
            try {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player == null) {
                    return;
                }
                ChamberRuntime.marker(player, type);
                minecraft.execute(() -> {
                    status = text("marker_saved");
                    // After saving, the author screen reopens with no parent.
                    minecraft.gui.setScreen(new ChamberAuthorScreen(null));
                });
            } catch (Exception e) {
                minecraft.execute(() -> fail(e));
            }
        });
    }

    /** Stores player-visible chamber information only in the active draft manifest. */
    public static void details(String title, String description, int players) {
        // This overload keeps the active manifest's inventory rules; if there is no state or
        // manifest, both pickup and drop default to false.
        Minecraft minecraft = Minecraft.getInstance();
        ChamberRuntime.State state = minecraft.getSingleplayerServer() == null
                ? null : ChamberRuntime.state(minecraft.getSingleplayerServer());
        ChamberManifest.InventoryRules rules = state != null && state.manifest != null
                ? state.manifest.inventoryRules()
                : new ChamberManifest.InventoryRules(false, false);
        details(title, description, players, rules.allowPickup(), rules.allowDrop());
    }

    /**
     * Applies only in a local world to a player in creative mode; any other case returns without
     * reporting anything.
     */
    public static void details(String title, String description, int players, boolean pickup, boolean drop) {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null || !minecraft.player.isCreative()) {
            return;
        }
        server.execute(() -> {
            try {
                Path file = ChamberRuntime.world(server).resolve("justify-chamber.json");
                // Run worlds, which have the run marker file, are left untouched without any
                // message.
                if (Files.exists(file.resolveSibling("justify-chamber-run.json"))) {
                    return;
                }
                ChamberManifest m = identify(ChamberManifest.read(file));
                // Details and inventory rules are written in one pass, then the runtime reloads so
                // the change is live in the open world.
                m.details(title, description, players).rules(pickup, drop).write(file);
                ChamberRuntime.reload(server);
                minecraft.execute(() -> status = text("saved"));
            } catch (Exception e) {
                minecraft.execute(() -> fail(e));
            }
        });
    }

    /** Sets the chamber's background music on the server, then runs {@code saved} on the client thread. */
    public static void music(String track, Runnable saved) {
        // Ownership is checked through identify before the music is changed; like details, it
        // needs a local world and a player in creative mode.
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null || !minecraft.player.isCreative()) {
            return;
        }
        server.execute(() -> {
            try {
                Path file = ChamberRuntime.world(server).resolve("justify-chamber.json");
                ChamberManifest manifest = identify(ChamberManifest.read(file));
                // Only the updated settings reach the runtime; the manifest returned by identify
                // is not written back here.
                ChamberRuntime.settings(server, manifest.settings().withMusic(track));
                minecraft.execute(() -> {
                    status = text("saved");
                    saved.run();
                });
            } catch (Exception e) {
                minecraft.execute(() -> fail(e));
            }
        });
    }

    /** A chamber operation that may span filesystem I/O or server-thread handoff. */
    @FunctionalInterface
    public interface Operation<T> {
        /**
         * May throw any exception; work catches it and reports it through fail on the client
         * thread.
         */
        T run() throws Exception;
    }

    /**
     * Not meant to be instantiated; every member is static.
     */
    private ChamberClient() {
    }
}
