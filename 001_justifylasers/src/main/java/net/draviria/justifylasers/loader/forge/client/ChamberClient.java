/*
 * Coordinates the client side of test chambers: opening the chamber menus, creating, loading,
 * editing, leaving, importing, exporting, downloading and publishing chambers. State lives in
 * static fields shared by three threads: the client thread, one daemon file thread used by work(),
 * and the integrated server thread reached through server.execute. Results from the other threads
 * always return to the client thread through Minecraft.execute. Creation spans several calls in
 * order: create() opens the world screen, prepareCreate() fills in defaults, creatingLevel()
 * records the chosen name, and tick() later matches that name against the running world to write
 * the chamber manifest. present() swaps vanilla screens for chamber wrappers while menuActive is
 * set.
 */
package net.draviria.justifylasers.loader.forge.client;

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

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.chambers.ChamberArchive;
import net.draviria.justifylasers.loader.forge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.forge.chambers.ChamberCompatibility;
import net.draviria.justifylasers.loader.forge.chambers.ChamberLibrary;
import net.draviria.justifylasers.loader.forge.chambers.ChamberManifest;
import net.draviria.justifylasers.loader.forge.chambers.ChamberProgress;
import net.draviria.justifylasers.loader.forge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.forge.chambers.ChamberTrash;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMenuMedia;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMusic;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberOnlinePlay;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberOnlineSettings;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberAuthorScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberBrowserLoginScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberConfirmScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberCreateScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberHubScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberLoadingScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberMainScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberOptionsScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberPublicationScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberResultScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberServerSettingsScreen;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberSettingsPage;
import net.draviria.justifylasers.loader.forge.client.screen.ClientSettingsScreen;
import net.draviria.justifylasers.loader.forge.client.screen.PhysxGpuInstallScreen;
import net.draviria.justifylasers.loader.forge.client.screen.PortalGunViewScreen;
import net.draviria.justifylasers.loader.forge.client.screen.PortalServerScreen;
import net.draviria.justifylasers.loader.forge.client.screen.TagGunViewScreen;
import net.draviria.justifylasers.loader.forge.config.PortalConfig;
import net.draviria.justifylasers.loader.forge.platform.ChamberWorldLoader;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.screen.PortalServerScreenHandler;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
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
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.storage.LevelStorageSource;

public final class ChamberClient {
    /**
     * Because this executor has a single thread, work() tasks never run concurrently. The daemon
     * flag keeps a stuck task from holding the JVM open at exit.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Justify chamber files");
        t.setDaemon(true);
        return t;
    });
    /**
     * Set while a work() operation is pending. Another work() call made while it is set is
     * silently dropped. progress is written from the file thread and read on the client, hence
     * volatile.
     */
    public static volatile boolean busy;
    public static volatile int progress;
    /**
     * Reset to 0 whenever a world is created, loaded or left. It is set to 100 once creation
     * finishes in tick().
     */
    public static int worldProgress;
    public static volatile Component status = Component.empty();
    /**
     * A non-null value means a creation flow is in progress. tick() consumes it once the world
     * named creatingName is running. open() and cancelCreate() clear it.
     */
    private static UUID creating;
    private static String creatingName;
    /**
     * Limits prepareCreate() to one application per create() call, so later screen rebuilds don't
     * overwrite what the user changed.
     */
    private static boolean prepared;
    /**
     * Lets the result screen appear at most once per integrated server instance. tick() resets it
     * whenever the server changes.
     */
    private static boolean resultShown;
    private static MinecraftServer current;
    /**
     * While true, present() redirects vanilla screens. tick() clears it once the player is in a
     * world with no screen open.
     */
    public static boolean menuActive;
    private static Screen createParent;
    private static int creatingPlayers = 1;

    private ChamberClient() {
    }

    /**
     * All keys share the "jtc." prefix. For example, text("cancel") resolves "jtc.cancel".
     */
    public static Component text(String key, Object... args) {
        return Component.translatable("jtc." + key, args);
    }

    /**
     * Builds a fresh instance on every call from the game directory and the saves directory.
     * Nothing is cached between calls.
     */
    public static ChamberLibrary library() {
        Minecraft c = Minecraft.getInstance();
        return new ChamberLibrary(c.gameDirectory.toPath(), c.getLevelSource().getBaseDir());
    }

    public static ChamberTrash trash() {
        Minecraft c = Minecraft.getInstance();
        return new ChamberTrash(c.gameDirectory.toPath(), c.getLevelSource().getBaseDir());
    }

    /**
     * Shows the signed-in user's name when the manifest has no creator or its creator matches the
     * current address and user id. Otherwise the stored author is shown.
     */
    public static String author(ChamberManifest manifest) {
        ChamberOnlineSettings.Config config = ChamberOnlineSettings.get();
        return ChamberOnlineSettings.signedIn()
                && (manifest.creator() == null || manifest.creator().matches(config.address(), config.user().id()))
                ? config.user().name() : manifest.author();
    }

    /**
     * A manifest with a creator counts as editable whenever nobody is signed in. Only a signed-in
     * user who does not match is refused.
     */
    public static boolean editable(ChamberManifest manifest) {
        ChamberOnlineSettings.Config config = ChamberOnlineSettings.get();
        return manifest.creator() == null
                || !ChamberOnlineSettings.signedIn()
                || manifest.creator().matches(config.address(), config.user().id());
    }

    /**
     * A null user leaves the manifest unchanged. A creator from another address or user id raises
     * Failure "not_owner", which fail() shows as "online.error.not_owner". Otherwise the user's
     * name and creator are stamped on.
     */
    private static ChamberManifest identify(ChamberManifest manifest, String address,
                                            ChamberCatalog.User user) throws IOException {
        if (user == null) return manifest;
        if (manifest.creator() != null && !manifest.creator().matches(address, user.id()))
            throw new ChamberCatalog.Failure("not_owner");
        return manifest.authored(user.name(), new ChamberManifest.Creator(address, user.id()));
    }

    /**
     * Signed-out users pass a null user, so the manifest is returned unstamped.
     */
    private static ChamberManifest identify(ChamberManifest manifest) throws IOException {
        ChamberOnlineSettings.Config config = ChamberOnlineSettings.get();
        return identify(manifest, config.address(), ChamberOnlineSettings.signedIn() ? config.user() : null);
    }

    /**
     * Both answers restore parent first. accepted then runs only on yes, so it can open its own
     * screen without being overwritten.
     */
    public static void confirm(Screen parent, String key, String name, Runnable accepted) {
        Minecraft c = Minecraft.getInstance();
        c.setScreen(new ConfirmScreen(
                yes -> { c.setScreen(parent); if (yes) accepted.run(); },
                text(key + ".title"), text(key + ".body", name),
                text(key + ".yes"), text("cancel")
        ));
    }

    /**
     * Clearing creating here stops tick() from stamping a world the user opens later.
     */
    public static void open(Screen parent) {
        creating = null;
        status = Component.empty();
        menuActive = true;
        Minecraft.getInstance().setScreen(new ChamberMainScreen(parent));
    }

    /**
     * A fresh UUID marks the new chamber. The vanilla create screen opened here reaches present(),
     * which wraps it in ChamberCreateScreen because creating is set.
     */
    public static void create(Screen parent) {
        creating = UUID.randomUUID();
        prepared = false;
        creatingPlayers = 1;
        worldProgress = 0;
        createParent = parent;
        menuActive = true;
        CreateWorldScreen.openFresh(Minecraft.getInstance(), parent);
    }

    public static void createPlayers(int players) {
        // Any value other than 2 becomes 1: for example, 3 or 0 gives 1.
        creatingPlayers = players == 2 ? 2 : 1;
    }

    /**
     * Leaves menuActive and prepared untouched. The next create() call resets prepared.
     */
    public static void cancelCreate() {
        creating = null;
        creatingName = null;
        createParent = null;
    }

    /**
     * Maps each screen about to be shown to the one actually shown. It passes screens through
     * unchanged unless chambers are enabled, the menu is active, and the screen is not already a
     * ChamberScreen. The checks below run in order, and the first match wins.
     */
    public static Screen present(Screen screen) {
        if (!JustifyApi.chambers() || !menuActive || screen == null || screen instanceof ChamberScreen) return screen;
        Minecraft c = Minecraft.getInstance();
        // awaitingParent is consumed here, so only the first server screen after it is set gets
        // wrapped.
        if (screen instanceof PortalServerScreen server && ChamberServerSettingsScreen.awaitingParent != null) {
            ChamberScreen parent = ChamberServerSettingsScreen.awaitingParent;
            ChamberServerSettingsScreen.awaitingParent = null;
            return new ChamberServerSettingsScreen(parent, (PortalServerScreenHandler) server.getMenu());
        }
        if (screen instanceof ClientSettingsScreen
                || screen instanceof PortalGunViewScreen
                || screen instanceof TagGunViewScreen
                || screen instanceof PhysxGpuInstallScreen) {
            // When the target is already an ancestor of the current settings page (navigating
            // back), that existing page is returned instead of nesting another one.
            if (c.screen instanceof ChamberSettingsPage settings) {
                ChamberSettingsPage previous = settings.ancestor(screen);
                if (previous != null) return previous;
            }
            // Outside a chamber screen, the parent chain falls back to options, then main, then
            // the title screen.
            ChamberScreen parent = c.screen instanceof ChamberScreen chamber
                    ? chamber : new ChamberOptionsScreen(new ChamberMainScreen(new TitleScreen()));
            return new ChamberSettingsPage(parent, screen);
        }
        if (creating != null && screen instanceof CreateWorldScreen create) {
            // The vanilla screen is initialised at the current scaled window size before wrapping,
            // so the wrapper can use its widgets and UI state.
            create.init(c, c.getWindow().getGuiScaledWidth(), c.getWindow().getGuiScaledHeight());
            return new ChamberCreateScreen(createParent, create);
        }
        if (screen instanceof ConfirmScreen confirm) return new ChamberConfirmScreen(confirm);
        if (screen instanceof GenericMessageScreen
                || screen instanceof LevelLoadingScreen
                || screen instanceof ReceivingLevelScreen
                || screen instanceof ProgressScreen)
            return new ChamberLoadingScreen(screen);
        return screen;
    }

    public static void prepareCreate(CreateWorldScreen screen) {
        // Runs only during a creation flow and only once per create().
        if (creating == null || prepared) return;
        prepared = true;
        WorldCreationUiState creator = screen.getUiState();
        ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET,
                GameVersion.id("justify_portal_gun", "test_chamber"));
        // Looks up the test_chamber preset in the normal preset list. If it is absent, the world
        // type stays as it was and the other defaults still apply.
        WorldCreationUiState.WorldTypeEntry type = creator.getNormalPresetList().stream()
                .filter(t -> t.preset().is(key)).findFirst().orElse(null);
        if (type != null) creator.setWorldType(type);
        creator.setName(text("new_name").getString());
        creator.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
        creator.setDifficulty(Difficulty.PEACEFUL);
        creator.setAllowCommands(true);
        // Passing null as the server means nothing is notified, since no server exists yet.
        creator.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
        creator.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(true, null);
    }

    /**
     * Captures the name typed on the create screen so tick() can recognise the new world once it
     * runs.
     */
    public static void creatingLevel(CreateWorldScreen screen) {
        if (creating == null) return;
        worldProgress = 0;
        creatingName = screen.getUiState().getName();
    }

    /**
     * Runs every client tick. The sub-systems tick first. Next, menuActive is cleared and a server
     * change is noticed. Then a pending creation is finished, and finally a completed chamber may
     * show its result screen.
     */
    public static void tick(Minecraft c) {
        if (!JustifyApi.chambers()) return;
        ChamberOnlinePlay.tick(c);
        ChamberMenuMedia.tick(c);
        ChamberMusic.tick(c);
        if (c.player != null && c.screen == null) menuActive = false;
        IntegratedServer server = c.getSingleplayerServer();
        // Reference comparison: any new or closed integrated server resets resultShown.
        if (server != current) {
            current = server;
            resultShown = false;
        }
        if (server == null || c.player == null) return;
        // creating is cleared here on the client thread before the server task is queued, so the
        // manifest is written only once even though tick repeats.
        if (creating != null && Objects.equals(creatingName, server.getWorldData().getLevelName())) {
            UUID id = creating;
            creating = null;
            String name = creatingName;
            String author = c.getUser().getName();
            UUID playerId = c.player.getUUID();
            // The task runs on the server thread and uses only locals copied above, because the
            // static fields may change before it runs.
            server.execute(() -> {
                try {
                    ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                    if (p == null) return;
                    // justify_api and justify_portal_gun are always required. justifylasers is
                    // required only when lasers are loaded. All three take
                    // ChamberLibrary.version().
                    HashMap<String, String> required = new HashMap<>();
                    required.put("justify_api", ChamberLibrary.version());
                    required.put("justify_portal_gun", ChamberLibrary.version());
                    if (JustifyApi.lasers()) required.put("justifylasers", ChamberLibrary.version());
                    // The title is the world name cut to at most 80 characters: a 100-character
                    // name keeps its first 80. Since the creator is null, identify only stamps the
                    // signed-in user here.
                    ChamberManifest manifest = identify(new ChamberManifest(
                            1, id, 1, name.substring(0, Math.min(80, name.length())),
                            author, "", SharedConstants.getCurrentVersion().getName(), required,
                            creatingPlayers, ChamberRuntime.point(p), null, List.of()));
                    manifest = manifest.settings(manifest.settings().withPortal(PortalConfig.get(server)));
                    // The manifest is written before reload so the runtime reads the new file. The
                    // author kit is given afterwards.
                    manifest.write(ChamberRuntime.world(server).resolve("justify-chamber.json"));
                    ChamberRuntime.reload(server);
                    ChamberRuntime.authorKit(p);
                    c.execute(() -> {
                        worldProgress = 100;
                        status = Component.empty();
                        menuActive = false;
                        c.setScreen(null);
                    });
                } catch (Exception e) {
                    c.execute(() -> fail(e));
                }
            });
        }
        ChamberRuntime.State state = ChamberRuntime.state(server);
        // Waits until the runtime reports a complete chamber without an origin, the result has not
        // been shown for this server, and no screen is open. A player with a screen open therefore
        // sees the result only after closing it.
        if (state == null || state.origin != null || !state.complete || resultShown || c.screen != null) return;
        resultShown = true;
        c.setScreen(new ChamberResultScreen(state.manifest, state.ticks));
    }

    /**
     * Runs operation on the file thread and hands its value to done on the client thread. On
     * failure, busy is cleared and fail() reports the exception.
     */
    public static <T> void work(String message, Operation<T> operation, Consumer<T> done) {
        if (busy) return;
        busy = true;
        progress = 0;
        status = text(message);
        IO.submit(() -> {
            try (ChamberProgress.Scope tracker = ChamberProgress.listen(
                    p -> progress = Math.max(progress, Math.min(99, (int) Math.floor(p * 100))))) {
                T value = operation.run();
                Minecraft.getInstance().execute(() -> {
                    progress = 100;
                    busy = false;
                    status = Component.empty();
                    done.accept(value);
                });
            } catch (Exception e) {
                Minecraft.getInstance().execute(() -> {
                    busy = false;
                    fail(e);
                });
            }
        });
    }

    /**
     * Logs the exception, then chooses a status message. A Failure maps its code to
     * "online.error.<code>". Other exceptions use their message, or the class name when the
     * message is null, as with a bare IOException.
     */
    public static void fail(Exception e) {
        JustifyLasers.LOGGER.error("Test chamber operation failed", e);
        status = e instanceof ChamberCatalog.Failure failure
                ? text("online.error." + failure.code)
                : text("error", Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
        Minecraft c = Minecraft.getInstance();
        // These three codes drop the stored sign-in. Every code except account_disabled also opens
        // the browser login screen, unless it is already showing. An IOException from forget() is
        // ignored so that reporting continues.
        if (e instanceof ChamberCatalog.Failure failure && Set.of(
                "session_expired", "sign_in_required", "account_disabled"
        ).contains(failure.code)) {
            try { ChamberOnlineSettings.forget(); } catch (IOException ignored) {}
            if (!failure.code.equals("account_disabled") && !(c.screen instanceof ChamberBrowserLoginScreen))
                c.setScreen(new ChamberBrowserLoginScreen(c.screen, ChamberOnlineSettings.get().address()));
        }
        // Outside a world, a message or loading screen would otherwise stay up after the failure,
        // so the hub is opened instead.
        if (c.level == null && (c.screen instanceof GenericMessageScreen || c.screen instanceof ChamberLoadingScreen))
            c.setScreen(new ChamberHubScreen(new ChamberMainScreen(new TitleScreen())));
    }

    /**
     * Requires the exact Minecraft version name. Every listed mod must be loaded. Only the four
     * Justify mods are also version-checked against ChamberLibrary.version(); for other mods,
     * presence is enough. The first problem found is thrown.
     */
    public static void check(ChamberManifest manifest) throws IOException {
        if (!manifest.minecraft().equals(SharedConstants.getCurrentVersion().getName()))
            throw new IOException("Requires Minecraft " + manifest.minecraft());
        for (Map.Entry<String, String> dep : manifest.requires().entrySet()) {
            if (!Platform.isModLoaded(dep.getKey())) throw new IOException("Required mod missing: " + dep.getKey());
            if (Set.of("justify_api", "justifylasers", "justify_portal_gun", "justify_test_chambers").contains(dep.getKey())
                    && !compatibleVersion(dep.getValue(), ChamberLibrary.version()))
                throw new IOException("Requires " + dep.getKey() + " " + dep.getValue());
        }
    }

    public static boolean compatibleVersion(String required, String current) {
        return ChamberCompatibility.accepts(required, current);
    }

    /**
     * Only DRAFT entries can be published. The current user is fetched from the catalog before the
     * world is touched.
     */
    public static void publish(ChamberLibrary.Entry entry, Screen parent) {
        work("online.publishing", () -> {
            Minecraft c = Minecraft.getInstance();
            ChamberCatalog api = ChamberOnlineSettings.api();
            if (entry.kind() != ChamberLibrary.Kind.DRAFT) throw new IOException("Select an author project");
            ChamberCatalog.User user = api.me();
            Path archive;
            // The level storage access is held while the manifest is read, restamped and exported,
            // and closed before the upload starts.
            try (LevelStorageSource.LevelStorageAccess session =
                         c.getLevelSource().validateAndCreateAccess(entry.path().getFileName().toString())) {
                ChamberManifest m = ChamberManifest.read(entry.path().resolve("justify-chamber.json"));
                check(m);
                if (m.finish() == null) throw new IOException(text("need_finish").getString());
                // identify throws not_owner when the draft belongs to someone else. The stamped
                // manifest is written to disk before export so the archive contains it.
                m = identify(m, ChamberOnlineSettings.get().address(), user)
                        .publication(ChamberLibrary.version());
                m.write(entry.path().resolve("justify-chamber.json"));
                // The export covers 0–40% of the progress bar and the upload covers 40–100%.
                try (ChamberProgress.Scope progress = ChamberProgress.range(0, 0.40)) {
                    archive = library().export(entry.path(), m);
                }
            }
            try (ChamberProgress.Scope progress = ChamberProgress.range(0.40, 1)) {
                return api.publish(archive, ChamberProgress.callback());
            }
        }, receipt -> {
            status = text("online.status." + receipt.status());
            Minecraft.getInstance().setScreen(new ChamberPublicationScreen(parent, entry.manifest().title(), receipt));
        });
    }

    public static void download(ChamberCatalog.Remote entry, Screen parent, boolean play) {
        // Connection settings are read on the client thread at call time, so a later settings
        // change does not affect this download.
        ChamberOnlineSettings.Config connection = ChamberOnlineSettings.get();
        work("online.downloading", () -> {
            check(entry.manifest());
            // Each download gets a unique staging file. The finally block deletes it in every
            // outcome.
            Path file = library().folder("staging").resolve(UUID.randomUUID() + ".download");
            try {
                try (ChamberProgress.Scope progress = ChamberProgress.range(0, 0.65)) {
                    new ChamberCatalog(connection.address(), "").download(entry, file, ChamberProgress.callback());
                }
                Path imported;
                // Progress is split as download 0–65%, import 65–85% and run copy 85–100%. Without
                // play, the import runs to 100%.
                try (ChamberProgress.Scope progress = ChamberProgress.range(0.65, play ? 0.85 : 1)) {
                    imported = library().importArchive(file);
                }
                library().rememberSource(imported, connection.address(), entry);
                // Without play, the imported chamber's path is returned. With play, a new run copy
                // of it is returned and then loaded.
                if (!play) return imported;
                try (ChamberProgress.Scope progress = ChamberProgress.range(0.85, 1)) {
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

    public static void load(Path world, Screen parent) {
        // menuActive is set so present() wraps the loading screens shown while the world opens.
        menuActive = true;
        worldProgress = 0;
        Minecraft c = Minecraft.getInstance();
        ChamberWorldLoader.open(c, parent, world.getFileName().toString());
    }

    public static void play(ChamberLibrary.Entry entry, Screen parent, boolean edit) {
        work("loading", () -> {
            check(entry.manifest());
            // A template is never opened directly: a run copy is made, with edit passed through.
            // Other kinds open in place.
            Path path = entry.kind() == ChamberLibrary.Kind.TEMPLATE
                    ? library().newRun(entry.path(), edit) : entry.path();
            // Editing or opening a draft restamps the manifest with the current user while holding
            // the world's storage access. A not_owner failure stops the load.
            if (edit || entry.kind() == ChamberLibrary.Kind.DRAFT) {
                try (LevelStorageSource.LevelStorageAccess session = Minecraft.getInstance()
                        .getLevelSource().validateAndCreateAccess(path.getFileName().toString())) {
                    Path file = path.resolve("justify-chamber.json");
                    identify(ChamberManifest.read(file)).write(file);
                }
            }
            return path;
        }, path -> load(path, parent));
    }

    public static void importFile(Path source, Runnable done) {
        work("importing", () -> {
            // The archive's manifest is checked before importing, so incompatible archives are
            // never unpacked into the library.
            ChamberManifest m = ChamberArchive.manifest(source);
            check(m);
            return library().importArchive(source);
        }, p -> {
            status = text("imported");
            done.run();
        });
    }

    /**
     * With test set, the archive is built without the publication stamp, turned into a new run and
     * loaded (export 0–70%, run 70–100%). Otherwise, the manifest is stamped and written, and the
     * archive path is shown on the hub.
     */
    public static void export(ChamberLibrary.Entry entry, boolean test, Screen parent) {
        work("exporting", () -> {
            Minecraft c = Minecraft.getInstance();
            try (LevelStorageSource.LevelStorageAccess session = c.getLevelSource()
                    .validateAndCreateAccess(entry.path().getFileName().toString())) {
                ChamberManifest manifest = ChamberManifest.read(entry.path().resolve("justify-chamber.json"));
                check(manifest);
                if (!test) {
                    manifest = manifest.publication(ChamberLibrary.version());
                    manifest.write(entry.path().resolve("justify-chamber.json"));
                }
                Path archive;
                try (ChamberProgress.Scope progress = ChamberProgress.range(0, test ? 0.70 : 1)) {
                    archive = library().export(entry.path(), manifest);
                }
                if (test) {
                    try (ChamberProgress.Scope progress = ChamberProgress.range(0.70, 1)) {
                        return library().newRun(archive, false);
                    }
                } else return archive;
            }
        }, path -> {
            if (test) load(path, parent);
            else {
                status = text("exported", path.getFileName().toString());
                if (parent instanceof ChamberHubScreen hub) hub.refresh();
            }
        });
    }

    public static void leave(boolean test) {
        Minecraft c = Minecraft.getInstance();
        IntegratedServer server = c.getSingleplayerServer();
        // Without an integrated server, the client disconnects from any remote world and goes to
        // the hub. There is nothing to save locally.
        if (server == null) {
            if (c.level != null) {
                c.level.disconnect();
                c.disconnect();
                c.setScreen(new ChamberHubScreen(new TitleScreen()));
            }
            return;
        }
        Path world = ChamberRuntime.world(server);
        ChamberRuntime.State state = ChamberRuntime.state(server);
        ChamberManifest manifest = state == null ? null : state.manifest;
        // A test run needs a finish point. Without one, the player stays in the world and sees the
        // need_finish message.
        if (test && (manifest == null || manifest.finish() == null)) {
            status = text("need_finish");
            return;
        }
        menuActive = true;
        worldProgress = 0;
        c.level.disconnect();
        // The disconnect stops the integrated server. The file thread then waits for its thread to
        // exit, so the world is fully saved before its files are read.
        c.disconnect(new GenericMessageScreen(text("saving")));
        work("saving",
                () -> {
                    // Wait up to 30 seconds for the integrated server to finish saving
                    long deadline = System.nanoTime() + 30_000_000_000L;
                    while (server.getRunningThread().isAlive()) {
                        if (System.nanoTime() > deadline)
                            throw new IOException("World is still saving; try again from the library");
                        Thread.sleep(25);
                    }
                    // A world containing the run marker file is reopened as a RUN. Any other world
                    // is treated as a DRAFT.
                    return new ChamberLibrary.Entry(
                            Files.exists(world.resolve("justify-chamber-run.json"))
                                    ? ChamberLibrary.Kind.RUN
                                    : ChamberLibrary.Kind.DRAFT,
                            world,
                            ChamberManifest.read(world.resolve("justify-chamber.json"))
                    );
                },
                saved -> {
                    // The hub focuses the saved chamber. For a test, export() then builds a fresh
                    // run from it and loads that run.
                    ChamberHubScreen hub = new ChamberHubScreen(new TitleScreen(),
                            saved.kind() == ChamberLibrary.Kind.DRAFT).focus(saved.manifest().id());
                    if (test) export(saved, true, hub);
                    else c.setScreen(hub);
                });
    }

    /**
     * The marker is placed on the server thread. On success, the client returns to the author
     * screen with a confirmation status.
     */
    public static void mark(int type) {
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
                    c.setScreen(new ChamberAuthorScreen(null));
                });
            } catch (Exception e) {
                c.execute(() -> fail(e));
            }
        });
    }

    public static void details(String title, String description, int players) {
        Minecraft c = Minecraft.getInstance();
        ChamberRuntime.State state = c.getSingleplayerServer() == null
                ? null
                : ChamberRuntime.state(c.getSingleplayerServer());
        // Keeps the current inventory rules. Both default to false when no runtime state or
        // manifest exists.
        ChamberManifest.InventoryRules rules = state != null && state.manifest != null
                ? state.manifest.inventoryRules()
                : new ChamberManifest.InventoryRules(false, false);
        details(title, description, players, rules.allowPickup(), rules.allowDrop());
    }

    public static void details(String title, String description, int players,
                               boolean pickup, boolean drop) {
        Minecraft c = Minecraft.getInstance();
        IntegratedServer server = c.getSingleplayerServer();
        // Only a creative player on an integrated server can save details. Otherwise the call does
        // nothing.
        if (server == null || c.player == null || !c.player.isCreative()) return;
        server.execute(() -> {
            try {
                Path file = ChamberRuntime.world(server).resolve("justify-chamber.json");
                // Run copies are skipped silently, so their manifest never changes here.
                if (Files.exists(file.resolveSibling("justify-chamber-run.json"))) return;
                ChamberManifest m = identify(ChamberManifest.read(file));
                // The manifest is stamped, updated and written, then the runtime is reloaded so
                // the new details take effect.
                m.details(title, description, players).rules(pickup, drop).write(file);
                ChamberRuntime.reload(server);
                c.execute(() -> status = text("saved"));
            } catch (Exception e) {
                c.execute(() -> fail(e));
            }
        });
    }

    public static void music(String track, Runnable saved) {
        Minecraft c = Minecraft.getInstance();
        IntegratedServer server = c.getSingleplayerServer();
        // Unlike details(), this does not check for the run marker. The track is saved through
        // ChamberRuntime.settings rather than written here.
        if (server == null || c.player == null || !c.player.isCreative()) return;
        server.execute(() -> {
            try {
                Path file = ChamberRuntime.world(server).resolve("justify-chamber.json");
                ChamberManifest manifest = identify(ChamberManifest.read(file));
                ChamberRuntime.settings(server, manifest.settings().withMusic(track));
                c.execute(() -> {
                    status = text("saved");
                    saved.run();
                });
            } catch (Exception e) {
                c.execute(() -> fail(e));
            }
        });
    }

    /**
     * Works like a supplier that may throw checked exceptions. work() catches them and passes them
     * to fail().
     */
    @FunctionalInterface
    public interface Operation<T> {
        T run() throws Exception;
    }
}
