/*
 * Coordinates the chamber menus with the client's world lifecycle: while menuActive is set,
 * present swaps vanilla and settings screens for chamber-styled ones, and create, prepareCreate
 * and creatingLevel track a new chamber world from the create screen until its manifest is
 * written. Long file and online jobs go through work, which sets busy, progress and status, runs
 * the job on one background thread, then hands the result to the client thread or routes the
 * exception to fail. Edits to the open world's manifest are queued on the integrated server thread
 * and report back through the client's execute. tick must run every client tick: it finishes a
 * pending creation once the server's level name matches creatingName, and opens the result screen
 * when a run completes.
 */
package net.draviria.justifylasers.loader.neoforge.client;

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

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberArchive;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberCompatibility;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberLibrary;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberManifest;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberProgress;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberTrash;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberMenuMedia;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberMusic;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberOnlinePlay;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberOnlineSettings;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberAuthorScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberBrowserLoginScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberConfirmScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberCreateScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberHubScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberLoadingScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberMainScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberOptionsScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberPublicationScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberResultScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberServerSettingsScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberSettingsPage;
import net.draviria.justifylasers.loader.neoforge.client.screen.ClientSettingsScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.PhysxGpuInstallScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.PortalGunViewScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.PortalServerScreen;
import net.draviria.justifylasers.loader.neoforge.client.screen.TagGunViewScreen;
import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.platform.ChamberWorldLoader;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.screen.PortalServerScreenHandler;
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

/** Client-side orchestration between chamber screens and Minecraft's world lifecycle. */
public final class ChamberClient {
    /**
     * A single worker thread runs background jobs one at a time in submission order. It is a
     * daemon thread, so a job still running does not keep the JVM alive at exit.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Justify chamber files");
        t.setDaemon(true);
        return t;
    });
    /** Set while a background chamber operation runs. */
    public static volatile boolean busy;
    /**
     * Percentage from 0 to 100. The IO thread's listener raises it but caps it at 99, and the
     * client thread sets 100 only when the job succeeds.
     */
    public static volatile int progress;
    /** Progress of the integrated world being created or loaded. */
    public static int worldProgress;
    /**
     * Message for the menus; empty means nothing to show. work, fail and the completion callbacks
     * overwrite it.
     */
    public static volatile Component status = Component.empty();
    /**
     * Id of the chamber being created; non-null means a creation is pending. tick clears it once
     * it queues the manifest write, and open and cancelCreate also clear it.
     */
    private static UUID creating;
    /**
     * Level name taken from the create screen by creatingLevel; tick matches it against the
     * running server's level name.
     */
    private static String creatingName;
    /**
     * prepared limits prepareCreate to once per create call. resultShown limits the result screen
     * to once per integrated server instance, and tick resets it whenever the server object
     * changes.
     */
    private static boolean prepared, resultShown;
    /**
     * Last integrated server tick saw; comparing against it detects that a different world was
     * entered or left.
     */
    private static MinecraftServer current;
    /** True while chamber menus should replace vanilla screens. */
    public static boolean menuActive;
    /**
     * Screen the chamber create screen returns to; set by create and cleared by cancelCreate.
     */
    private static Screen createParent;
    /**
     * Either 1 or 2. It is read on the server thread when the new manifest is built.
     */
    private static int creatingPlayers = 1;
    /**
     * Prefixes every key with "jtc.", so text("saving") resolves the translation key "jtc.saving".
     */
    public static Component text(String key, Object... args) {
        return Component.translatable("jtc." + key, args);
    }
    /**
     * Builds a new library over the game directory and the saves folder on every call, so callers
     * always see the current Minecraft paths.
     */
    public static ChamberLibrary library() {
        var c = Minecraft.getInstance();
        return new ChamberLibrary(c.gameDirectory.toPath(), c.getLevelSource().getBaseDir());
    }
    /**
     * Same roots as library(), wrapped for deleted chambers.
     */
    public static ChamberTrash trash() {
        var c = Minecraft.getInstance();
        return new ChamberTrash(c.gameDirectory.toPath(), c.getLevelSource().getBaseDir());
    }

    /** The online name for authored chambers, their signed-in owner's current name. */
    public static String author(ChamberManifest manifest) {
        // Example: when signed out, or when the chamber is claimed by another account, the
        // manifest's stored author is returned unchanged.
        var config = ChamberOnlineSettings.get();
        return ChamberOnlineSettings.signedIn() && (manifest.creator() == null
                        || manifest.creator().matches(config.address(), config.user().id()))
                ? config.user().name() : manifest.author();
    }

    /**
     * Only a claim by a different account, at a different address, blocks editing while signed in.
     * Unclaimed chambers and any chamber while signed out stay editable.
     */
    public static boolean editable(ChamberManifest manifest) {
        var config = ChamberOnlineSettings.get();
        return manifest.creator() == null || !ChamberOnlineSettings.signedIn()
                || manifest.creator().matches(config.address(), config.user().id());
    }

    /**
     * With a null user the manifest is returned as is. A chamber claimed by another account raises
     * Failure "not_owner", which fail turns into the status key online.error.not_owner.
     */
    private static ChamberManifest identify(ChamberManifest manifest, String address,
            ChamberCatalog.User user) throws IOException {
        if (user == null) return manifest;
        if (manifest.creator() != null && !manifest.creator().matches(address, user.id()))
            throw new ChamberCatalog.Failure("not_owner");
        // The signed-in account becomes the author of its own or unclaimed chambers.
        return manifest.authored(user.name(), new ChamberManifest.Creator(address, user.id()));
    }

    /**
     * Uses the stored settings and passes a null user when signed out, so signed-out saves leave
     * ownership untouched.
     */
    private static ChamberManifest identify(ChamberManifest manifest) throws IOException {
        var config = ChamberOnlineSettings.get();
        return identify(manifest, config.address(),
                ChamberOnlineSettings.signedIn() ? config.user() : null);
    }

    /** Interposes the shared confirmation dialog, returning to parent whatever the answer. */
    public static void confirm(Screen parent, String key, String name, Runnable accepted) {
        // Both answers go back to parent first. A screen that accepted opens then replaces parent
        // instead of being covered by it.
        var c = Minecraft.getInstance();
        c.gui.setScreen(new ConfirmScreen(yes -> {
            c.gui.setScreen(parent);
            if (yes) accepted.run();
        }, text(key + ".title"), text(key + ".body", name),
                text(key + ".yes"), text("cancel")));
    }

    /** Opens the chamber main menu and routes later menus through chamber screens. */
    public static void open(Screen parent) {
        // Drops any half-finished creation and old message, and turns on screen replacement before
        // the main menu opens.
        creating = null;
        status = Component.empty();
        menuActive = true;
        Minecraft.getInstance().gui.setScreen(new ChamberMainScreen(parent));
    }

    /** Opens vanilla's create-world screen for a new chamber world. */
    public static void create(Screen parent) {
        // Each creation gets a fresh id, and prepared is cleared so the chamber preset is applied
        // to this new create screen. Closing vanilla's screen without creating returns to parent.
        creating = UUID.randomUUID();
        prepared = false;
        creatingPlayers = 1;
        worldProgress = 0;
        createParent = parent;
        menuActive = true;
        CreateWorldScreen.openFresh(Minecraft.getInstance(), () -> Minecraft.getInstance().gui.setScreen(parent));
    }

    /** Stores the player count for the chamber being created; anything but 2 means 1. */
    public static void createPlayers(int players) {
        // Example: 3 or 0 both store 1; only an exact 2 stores 2.
        creatingPlayers = players == 2 ? 2 : 1;
    }

    /** Abandons a pending in-menu creation. */
    public static void cancelCreate() {
        // With creating null, tick, present and prepareCreate stop treating the next world as a
        // chamber creation.
        creating = null;
        creatingName = null;
        createParent = null;
    }

    /**
     * Replaces vanilla and settings screens with chamber-styled ones while the
     * chamber menus are active.
     */
    public static Screen present(Screen screen) {
        // Screens pass through unchanged when chambers are off, menus are inactive, or the screen
        // is null or already a chamber screen, which keeps a screen from being wrapped twice.
        if (!JustifyApi.chambers() || !menuActive || screen == null || screen instanceof ChamberScreen) return screen;
        Minecraft c = Minecraft.getInstance();
        // The awaiting parent is consumed, so only the first server screen after it was set is
        // replaced by the chamber server settings.
        if (screen instanceof PortalServerScreen server
                && ChamberServerSettingsScreen.awaitingParent != null) {
            var parent = ChamberServerSettingsScreen.awaitingParent;
            ChamberServerSettingsScreen.awaitingParent = null;
            return new ChamberServerSettingsScreen(parent, (PortalServerScreenHandler) server.getMenu());
        }
        if (screen instanceof ClientSettingsScreen
                || screen instanceof PortalGunViewScreen
                || screen instanceof TagGunViewScreen
                || screen instanceof PhysxGpuInstallScreen) {
            // Settings screens are wrapped in a chamber page, reusing an ancestor page when going back.
            if (c.gui.screen() instanceof ChamberSettingsPage previous) {
                // When the new screen matches a page further back, that page is returned instead
                // of stacking another one.
                ChamberSettingsPage nested = previous.ancestor(screen);
                if (nested != null) return nested;
            }
            // Without a chamber screen on display, a synthetic chain of options, main and title
            // screens becomes the back path.
            ChamberScreen chamberParent = c.gui.screen() instanceof ChamberScreen chamber
                    ? chamber : new ChamberOptionsScreen(
                    new ChamberMainScreen(new TitleScreen()));
            return new ChamberSettingsPage(chamberParent, screen);
        }
        // Only while a creation is pending. The vanilla screen is initialised at the current
        // scaled GUI size before the chamber screen wraps it.
        if (creating != null && screen instanceof CreateWorldScreen create) {
            create.init(c.getWindow().getGuiScaledWidth(), c.getWindow().getGuiScaledHeight());
            return new ChamberCreateScreen(createParent, create);
        }
        // Every vanilla confirm dialog, including the one from confirm(), gets the chamber look
        // while menus are active.
        if (screen instanceof ConfirmScreen confirm) return new ChamberConfirmScreen(confirm);
        // Message, level loading and progress screens all share the chamber loading screen.
        if (screen instanceof GenericMessageScreen
                || screen instanceof LevelLoadingScreen
                || screen instanceof ProgressScreen) {
            return new ChamberLoadingScreen(screen);
        }
        return screen;
    }

    /** Presets the create-world screen for a chamber world, once per creation. */
    public static void prepareCreate(CreateWorldScreen screen) {
        // Runs only for a pending creation and only once, so choices the user makes on the screen
        // are not overwritten later.
        if (creating == null || prepared) return;
        prepared = true;
        var creator = screen.getUiState();
        // If the test-chamber preset is not in the normal preset list, the world type stays
        // whatever the screen already chose.
        var key = ResourceKey.create(Registries.WORLD_PRESET,
                GameVersion.id("justify_portal_gun", "test_chamber"));
        var type = creator.getNormalPresetList().stream()
                .filter(candidate -> candidate.preset().is(key)).findFirst().orElse(null);
        if (type != null) creator.setWorldType(type);
        // A translated default name. The user may still edit it, and creatingLevel reads the final
        // value.
        creator.setName(text("new_name").getString());
        creator.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
        creator.setDifficulty(Difficulty.PEACEFUL);
        creator.setAllowCommands(true);
        creator.getGameRules().set(GameRules.SPAWN_MOBS, false, null);
        creator.getGameRules().set(GameRules.KEEP_INVENTORY, true, null);
    }

    /** Remembers the name of the world being created and resets its progress. */
    public static void creatingLevel(CreateWorldScreen screen) {
        // Vanilla worlds created outside a chamber creation are ignored.
        if (creating == null) return;
        worldProgress = 0;
        // Progress restarts here because the level is about to be generated.
        creatingName = screen.getUiState().getName();
    }

    /**
     * Per-frame driver. Online play, menu media and music tick first, then creation and result
     * handling run only with an integrated server and a player present.
     */
    public static void tick(Minecraft c) {
        if (!JustifyApi.chambers()) return;
        ChamberOnlinePlay.tick(c);
        ChamberMenuMedia.tick(c);
        ChamberMusic.tick(c);
        // Once playing with no screen open, vanilla menus are no longer replaced.
        if (c.player != null && c.gui.screen() == null) menuActive = false;
        IntegratedServer server = c.getSingleplayerServer();
        // A different server object means another world, so the finished run of the previous one
        // must not block its result screen.
        if (server != current) {
            current = server;
            resultShown = false;
        }
        if (server == null || c.player == null) return;
        // Objects.equals tolerates a null creatingName. Before creatingLevel runs, the names only
        // match if the level name is also null.
        if (creating != null && Objects.equals(creatingName, server.getWorldData().getLevelName())) {
            // creating is cleared before the server task is queued, so later ticks in the same
            // world do not queue the manifest write again.
            UUID id = creating;
            creating = null;
            // Name, author and player id are copied now, because the server task runs later on
            // another thread.
            String name = creatingName;
            String author = c.getUser().getName();
            UUID playerId = c.player.getUUID();
            server.execute(() -> {
                try {
                    // Looked up on the server thread; if the player has already left, nothing is
                    // written.
                    ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                    if (p == null) return;
                    // Every new chamber requires the API and portal gun at the library version,
                    // and the lasers mod only while lasers are enabled.
                    var needs = new HashMap<String, String>();
                    needs.put("justify_api", ChamberLibrary.version());
                    needs.put("justify_portal_gun", ChamberLibrary.version());
                    if (JustifyApi.lasers()) needs.put("justifylasers", ChamberLibrary.version());
                    // The title keeps at most 80 characters, so a 100-character name keeps its
                    // first 80. The current Minecraft version is recorded for check().
                    ChamberManifest m = identify(new ChamberManifest(1, id, 1,
                            name.substring(0, Math.min(80, name.length())), author, "",
                            SharedConstants.getCurrentVersion().name(), needs, creatingPlayers,
                            ChamberRuntime.point(p), null, List.of()));
                    // The world's current portal configuration is copied into the manifest
                    // settings before the first write.
                    m = m.settings(m.settings().withPortal(PortalConfig.get(server)));
                    // The manifest is written into the world folder, then reload runs so the
                    // runtime state picks it up before the author kit is given.
                    m.write(ChamberRuntime.world(server).resolve("justify-chamber.json"));
                    ChamberRuntime.reload(server);
                    ChamberRuntime.authorKit(p);
                    // The manifest is written; return to the game.
                    c.execute(() -> {
                        // These writes happen back on the client thread; closing the screen hands
                        // control to the game.
                        worldProgress = 100;
                        status = Component.empty();
                        menuActive = false;
                        c.gui.setScreen(null);
                    });
                } catch (Exception e) { c.execute(() -> fail(e)); }
            });
        }
        // The result screen opens only when the runtime reports completion with no origin, and
        // only when no other screen is open.
        ChamberRuntime.State state = ChamberRuntime.state(server);
        if (state != null && state.origin == null && state.complete && !resultShown && c.gui.screen() == null) {
            resultShown = true;
            c.gui.setScreen(new ChamberResultScreen(state.manifest, state.ticks));
        }
    }
    /**
     * Like Callable, but named for chamber jobs; it may throw any checked exception, which work
     * passes to fail.
     */
    @FunctionalInterface
    public interface Operation<T> { T run() throws Exception; }

    /**
     * A call made while busy is dropped, not queued. On success done runs on the client thread
     * with the result; on failure fail runs there instead.
     */
    public static <T> void work(String message, Operation<T> operation, Consumer<T> done) {
        if (busy) return;
        busy = true;
        progress = 0;
        status = text(message);
        IO.submit(() -> {
            // The listener keeps the highest value seen, capped at 99. Example: p=0.42 then 0.30
            // leaves 42; p=0.995 gives floor(99.5)=99, so only completion shows 100.
            try (var tracker = ChamberProgress.listen(p -> progress = Math.max(progress,
                    Math.min(99, (int) Math.floor(p * 100.0)))) ) {
                T value = operation.run();
                // busy is cleared before done runs, so done may start another job: leave's
                // callback calls export, which calls work again.
                Minecraft.getInstance().execute(() -> {
                    progress = 100;
                    busy = false;
                    status = Component.empty();
                    done.accept(value);
                });
            } catch (Exception e) {
                // On failure progress is left where it stopped; only busy is cleared before fail
                // reports the error.
                Minecraft.getInstance().execute(() -> {
                    busy = false;
                    fail(e);
                });
            }
        });
    }

    /**
     * Failure codes map to the key online.error.<code>. Other exceptions show their message, or
     * the class name when the message is null.
     */
    public static void fail(Exception e) {
        JustifyLasers.LOGGER.error("Test chamber operation failed", e);
        status = e instanceof ChamberCatalog.Failure failure
                ? text("online.error." + failure.code)
                : text("error", Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
        var c = Minecraft.getInstance();
        if (e instanceof ChamberCatalog.Failure failure
                && Set.of("session_expired", "sign_in_required", "account_disabled").contains(failure.code)) {
            try { ChamberOnlineSettings.forget(); }
            catch (IOException ignored) {}
            if (!failure.code.equals("account_disabled")
                    && !(c.gui.screen() instanceof ChamberBrowserLoginScreen))
                c.gui.setScreen(new ChamberBrowserLoginScreen(c.gui.screen(),
                        ChamberOnlineSettings.get().address()));
        }
        // Never leave the user stranded after a blocking menu operation.
        if (c.level == null && (c.gui.screen() instanceof GenericMessageScreen
                || c.gui.screen() instanceof ChamberLoadingScreen))
            c.gui.setScreen(new ChamberHubScreen(new ChamberMainScreen(new TitleScreen())));
    }

    /** Exact game and dependency gates shared by every chamber entry point. */
    public static void check(ChamberManifest manifest) throws IOException {
        // The game version must match the recorded name exactly, with no range matching.
        if (!manifest.minecraft().equals(SharedConstants.getCurrentVersion().name()))
            throw new IOException("Requires Minecraft " + manifest.minecraft());
        // Every required mod must be loaded. Versions are compared only for the four ids listed
        // below; any other dependency only needs to be present.
        for (Map.Entry<String, String> dependency : manifest.requires().entrySet()) {
            if (!Platform.isModLoaded(dependency.getKey()))
                throw new IOException("Required mod missing: " + dependency.getKey());
            if (Set.of("justify_api", "justifylasers", "justify_portal_gun", "justify_test_chambers")
                    .contains(dependency.getKey())
                    && !compatibleVersion(dependency.getValue(), ChamberLibrary.version()))
                throw new IOException("Requires " + dependency.getKey() + " "
                        + dependency.getValue());
        }
    }

    /** Whether the installed version satisfies a required one. */
    public static boolean compatibleVersion(String required, String current) {
        // Delegates to ChamberCompatibility, so its rules decide which version pairs pass.
        return ChamberCompatibility.accepts(required, current);
    }

    /**
     * Only drafts can be published, and a finish point is required. The world stays locked while
     * its manifest is claimed for the fetched user, stamped with the publication version and
     * exported, and the lock is released before the upload starts.
     */
    public static void publish(ChamberLibrary.Entry entry, Screen parent) {
        work("online.publishing", () -> {
            var c = Minecraft.getInstance();
            var api = ChamberOnlineSettings.api();
            if (entry.kind() != ChamberLibrary.Kind.DRAFT) throw new IOException("Select an author project");
            // The account is fetched before the world is opened, so session errors reach fail
            // before any file is rewritten.
            var user = api.me();
            Path archive;
            try (var session = c.getLevelSource().validateAndCreateAccess(entry.path().getFileName().toString())) {
                var m = ChamberManifest.read(entry.path().resolve("justify-chamber.json"));
                check(m);
                if (m.finish() == null) throw new IOException(text("need_finish").getString());
                m = identify(m, ChamberOnlineSettings.get().address(), user).publication(ChamberLibrary.version());
                m.write(entry.path().resolve("justify-chamber.json"));
                // Export fills 0–40% of the bar and the upload fills 40–100%.
                try (var progress = ChamberProgress.range(0.00, 0.40)) {
                    archive = library().export(entry.path(), m);
                }
            }
            try (var progress = ChamberProgress.range(0.40, 1.00)) {
                return api.publish(archive, ChamberProgress.callback());
            }
        }, receipt -> {
            status = text("online.status." + receipt.status());
            Minecraft.getInstance().gui.setScreen(
                    new ChamberPublicationScreen(parent, entry.manifest().title(), receipt));
        });
    }

    /**
     * Connection settings are read on the calling thread before the job is queued. check runs
     * before any bytes are fetched, so an incompatible chamber is rejected early.
     */
    public static void download(ChamberCatalog.Remote entry, Screen parent, boolean play) {
        var connection = ChamberOnlineSettings.get();
        work("online.downloading", () -> {
            check(entry.manifest());
            // A random staging name keeps parallel or leftover downloads from colliding. The
            // finally block deletes the file whether import succeeds or fails.
            Path file = library().folder("staging").resolve(UUID.randomUUID() + ".download");
            try {
                try (var progress = ChamberProgress.range(0.00, 0.65)) {
                    new ChamberCatalog(connection.address(), "")
                            .download(entry, file, ChamberProgress.callback());
                }
                Path imported;
                // Without play the import ends the bar at 100%. With play it stops at 85%, and
                // creating the new run fills the rest.
                try (var progress = ChamberProgress.range(0.65, play ? 0.85 : 1.00)) {
                    imported = library().importArchive(file);
                }
                // Records where the imported chamber came from, using the address captured before
                // the job started.
                library().rememberSource(imported, connection.address(), entry);
                if (!play) return imported;
                try (var progress = ChamberProgress.range(0.85, 1.00)) {
                    return library().newRun(imported, false);
                }
            } finally {
                Files.deleteIfExists(file);
            }
        }, path -> {
            if (play) load(path, parent);
            else status = text("online.downloaded");
        });
    }

    /**
     * Turns replacement back on so the loading screens get the chamber look, then opens the world
     * by its folder name.
     */
    public static void load(Path world, Screen parent) {
        menuActive = true;
        worldProgress = 0;
        Minecraft c = Minecraft.getInstance();
        ChamberWorldLoader.open(c, parent, world.getFileName().toString());
    }

    /**
     * Templates are copied into a new run, which receives the edit flag. Drafts, and any chamber
     * opened for editing, have their manifest claimed by the signed-in account under the world
     * lock before loading.
     */
    public static void play(ChamberLibrary.Entry entry, Screen parent, boolean edit) {
        work("loading", () -> {
            check(entry.manifest());
            Path path = entry.kind() == ChamberLibrary.Kind.TEMPLATE
                    ? library().newRun(entry.path(), edit) : entry.path();
            if (edit || entry.kind() == ChamberLibrary.Kind.DRAFT)
                try (LevelStorageSource.LevelStorageAccess session = Minecraft.getInstance().getLevelSource().validateAndCreateAccess(path.getFileName().toString())) {
                    Path file = path.resolve("justify-chamber.json");
                    identify(ChamberManifest.read(file)).write(file);
                }
            return path;
        }, path -> load(path, parent));
    }

    /**
     * The archive's manifest is checked before anything is unpacked, so an incompatible file
     * leaves the library untouched. done runs on the client thread after the status is set.
     */
    public static void importFile(Path source, Runnable done) {
        work("importing", () -> {
            var m = ChamberArchive.manifest(source);
            check(m);
            return library().importArchive(source);
        }, p -> {
            status = text("imported");
            done.run();
        });
    }

    /**
     * A normal export stamps and rewrites the manifest with the publication version. A test export
     * keeps the manifest as is, turns the archive into a new run and loads it; progress splits
     * 0–70% and 70–100%.
     */
    public static void export(ChamberLibrary.Entry entry, boolean test, Screen parent) {
        work("exporting", () -> {
            var c = Minecraft.getInstance();
            try (LevelStorageSource.LevelStorageAccess session = c.getLevelSource().validateAndCreateAccess(entry.path().getFileName().toString())) {
                var m = ChamberManifest.read(entry.path().resolve("justify-chamber.json"));
                check(m);
                if (!test) {
                    m = m.publication(ChamberLibrary.version());
                    m.write(entry.path().resolve("justify-chamber.json"));
                }
                Path archive;
                try (var progress = ChamberProgress.range(0, test ? 0.70 : 1)) {
                    archive = library().export(entry.path(), m);
                }
                if (test) try (var progress = ChamberProgress.range(0.70, 1)) {
                    return library().newRun(archive, false);
                }
                return archive;
            }
        }, path -> {
            if (test) load(path, parent);
            else {
                status = text("exported", path.getFileName().toString());
                // Refreshes the hub so the new archive is listed.
                if (parent instanceof ChamberHubScreen hub) hub.refresh();
            }
        });
    }

    /**
     * test requires a finish point; without one the player stays in the world and status shows
     * need_finish.
     */
    public static void leave(boolean test) {
        Minecraft c = Minecraft.getInstance();
        IntegratedServer server = c.getSingleplayerServer();
        if (server == null) {
            // Without an integrated server there is nothing to save; disconnect and return to the hub.
            if (c.level != null) {
                c.level.disconnect(Component.translatable("menu.quit"));
                c.disconnect(new TitleScreen(), false);
                c.gui.setScreen(new ChamberHubScreen(new TitleScreen()));
            }
            return;
        }
        Path world = ChamberRuntime.world(server);
        ChamberRuntime.State state = ChamberRuntime.state(server);
        ChamberManifest manifest = state == null ? null : state.manifest;
        if (test && (manifest == null || manifest.finish() == null)) {
            status = text("need_finish");
            return;
        }
        // Replacement is enabled before disconnecting so the saving message screen is shown in the
        // chamber style.
        menuActive = true;
        worldProgress = 0;
        c.level.disconnect(Component.translatable("menu.quit"));
        c.disconnect(new GenericMessageScreen(text("saving")), false);
        work("saving", () -> {
            // Waits up to 30 seconds (30,000,000,000 ns), polling every 25 ms, for the server
            // thread to end, so the manifest is read only after the world has saved.
            long deadline = System.nanoTime() + 30_000_000_000L;
            while (server.getRunningThread().isAlive()) {
                if (System.nanoTime() > deadline) throw new IOException("World is still saving; try again from the library");
                Thread.sleep(25);
            }
            // A run marker file in the world folder marks a RUN; its absence marks a DRAFT.
            return new ChamberLibrary.Entry(Files.exists(world.resolve("justify-chamber-run.json"))
                    ? ChamberLibrary.Kind.RUN : ChamberLibrary.Kind.DRAFT,
                    world, ChamberManifest.read(world.resolve("justify-chamber.json")));
        }, saved -> {
            // The hub opens focused on the chamber just left. A test leave goes on to a test
            // export, which loads a fresh run with this hub as parent.
            ChamberHubScreen hub = new ChamberHubScreen(new TitleScreen(), saved.kind() == ChamberLibrary.Kind.DRAFT).focus(saved.manifest().id());
            if (test) export(saved, true, hub);
            else c.gui.setScreen(hub);
        });
    }

    /** Saves a marker of the given type for the player and returns to the author screen. */
    public static void mark(int type) {
        // The marker is stored on the server thread; on success the author screen reopens with a
        // null parent.
        Minecraft c = Minecraft.getInstance();
        IntegratedServer server = c.getSingleplayerServer();
        if (server == null || c.player == null) return;
        UUID id = c.player.getUUID();
        server.execute(() -> {
            try {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player == null) return;
                ChamberRuntime.marker(player, type);
                c.execute(() -> {
                    status = text("marker_saved");
                    c.gui.setScreen(new ChamberAuthorScreen(null));
                });
            } catch (Exception e) {
                c.execute(() -> fail(e));
            }
        });
    }

    /** Saves draft metadata, keeping the current inventory rules. */
    public static void details(String title, String description, int players) {
        // Reads the current rules from the loaded manifest so changing only the text leaves pickup
        // and drop as they were.
        Minecraft c = Minecraft.getInstance();
        var state = c.getSingleplayerServer() == null
                ? null : ChamberRuntime.state(c.getSingleplayerServer());
        // Without a loaded manifest, pickup and drop stay disallowed.
        ChamberManifest.InventoryRules rules = state == null || state.manifest == null
                ? new ChamberManifest.InventoryRules(false, false)
                : state.manifest.inventoryRules();
        details(title, description, players, rules.allowPickup(), rules.allowDrop());
    }

    /** Saves metadata and inventory rules of the open draft; runs are left untouched. */
    public static void details(String title, String description, int players,
            boolean pickup, boolean drop) {
        // Ignored unless a creative player is in an integrated world. A run marker makes the save
        // a silent no-op; otherwise the manifest is claimed, updated, written and reloaded.
        Minecraft c = Minecraft.getInstance();
        IntegratedServer server = c.getSingleplayerServer();
        if (server == null || c.player == null || !c.player.isCreative()) return;
        server.execute(() -> {
            try {
                Path file = ChamberRuntime.world(server).resolve("justify-chamber.json");
                if (Files.exists(file.resolveSibling("justify-chamber-run.json")))
                    return;
                ChamberManifest m = identify(ChamberManifest.read(file));
                m.details(title, description, players)
                        .rules(pickup, drop).write(file);
                ChamberRuntime.reload(server);
                c.execute(() -> status = text("saved"));
            } catch (Exception e) {
                c.execute(() -> fail(e));
            }
        });
    }

    /** Saves the chamber's music track. */
    public static void music(String track, Runnable saved) {
        // Creative-only, like details. The track is applied through ChamberRuntime.settings
        // starting from the claimed manifest's settings, so a chamber claimed by another account
        // fails with not_owner. saved runs on the client thread.
        Minecraft c = Minecraft.getInstance();
        IntegratedServer server = c.getSingleplayerServer();
        if (server == null || c.player == null || !c.player.isCreative()) return;
        server.execute(() -> {
            try {
                Path file = ChamberRuntime.world(server).resolve("justify-chamber.json");
                ChamberManifest manifest = identify(ChamberManifest.read(file));
                ChamberRuntime.settings(server, manifest.settings().withMusic(track));
                c.execute(() -> { status = text("saved"); saved.run(); });
            } catch (Exception e) {
                c.execute(() -> fail(e));
            }
        });
    }

    /**
     * Static access only; the class holds no instance state.
     */
    private ChamberClient() {}
}
