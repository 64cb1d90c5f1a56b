// Stand-in for Minecraft's net.minecraft.client.Minecraft: only the members the program calls.
package net.minecraft.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.HitResult;

/**
 * The client: its options, GUI, sound, the level and player it shows, and its tick. One instance exists,
 * made by the first getInstance() (or the launcher) in the working directory. There is no window: the launcher
 * started with --client sets level and player, and calls tick() and renderFrame() in its loop; tasks handed to
 * execute() from other threads run at the next tick.
 */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;
    public LevelExtractor levelExtractor;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public boolean smartCull = true;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final ResourceManager resourceManager;
    private final LevelStorageSource levelSource;
    private final BlockColors blockColors = new BlockColors();
    private final User user = new User("Player");
    private final Window window = new Window(0L, 854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ShaderManager shaderManager = new ShaderManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private IntegratedServer singleplayerServer;
    private ClientLevel extractedLevel;
    private boolean pause;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.resourceManager = ResourceManager.fromClassPath();
        this.levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
        instance = this;
        int width = window.getWidth();
        int height = window.getHeight();
        gameRenderer = new GameRenderer(this, width, height);
        levelRenderer = new LevelRenderer(entityRenderDispatcher, blockEntityRenderDispatcher, modelManager,
            textureManager, atlasManager, shaderManager, gameRenderer, width, height);
        levelExtractor = new LevelExtractor(this, gameRenderer.gameRenderState().levelRenderState, levelRenderer);
        // The resources load once, at start, and that load ends as each reload does; then each item's baked model is
        // bound to it.
        modelManager.apply();
        modelManager.itemModels().forEach(itemModelResolver::bind);
        levelExtractor.onResourceManagerReload(resourceManager);
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    // Threads and the tick

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task now on the client thread, otherwise at the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Runs the task at the next tick, whatever thread asks. */
    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /**
     * One client tick: queued tasks and the packets the server sent, then the screen (or, with none open, the
     * player's attack and use keys), the game renderer and level unless paused, music and sounds.
     */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (player != null) player.connection.getConnection().handleReceived();
        pause = singleplayerServer != null && gui.screen() != null && gui.screen().isPauseScreen();
        if (gui.screen() != null) gui.screen().tick();
        else if (player != null) handleKeybinds();
        if (level != null && !pause) {
            gameRenderer.tick();
            level.tick(() -> true);
        }
        musicManager.tick();
        soundManager.tick(pause);
    }

    /**
     * One frame, drawn after each tick: while a level is shown, the level extractor (given the level anew when it
     * changed) takes the main camera, entities and block entities into the level render state and the game renderer
     * draws the level; then the GUI (HUD and open screen) is drawn over it.
     */
    public void renderFrame() {
        DeltaTracker ticks = getDeltaTracker();
        if (level != null) {
            if (extractedLevel != level) levelExtractor.setLevel(extractedLevel = level);
            levelExtractor.extract(ticks, gameRenderer.mainCamera(), ticks.getGameTimeDeltaPartialTick(false));
            gameRenderer.renderLevel(ticks);
        }
        gameRenderer.renderGui(ticks);
    }

    private void handleKeybinds() {
        if (!player.getUseItem().isEmpty() && !options.keyUse.isDown() && gameMode != null) gameMode.releaseUsingItem(player);
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        while (options.keyPickItem.consumeClick()) pickBlockOrEntity();
        continueAttack(options.keyAttack.isDown());
    }

    /** Swings at what the crosshair is on; answers whether that was an entity to attack. */
    private boolean startAttack() {
        if (player == null || hitResult == null || hitResult.getType() == HitResult.Type.MISS) return false;
        player.swing(InteractionHand.MAIN_HAND);
        return hitResult.getType() == HitResult.Type.ENTITY;
    }

    /** Keeps breaking the block under the crosshair while the attack key is held; the stand-in breaks none. */
    private void continueAttack(boolean breaking) {
    }

    /** Uses the item in the main hand, then the off hand, until one use takes effect. */
    private void startUseItem() {
        if (player == null || level == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).isEmpty()) continue;
            if (player.getItemInHand(hand).getItem().use(level, player, hand) != InteractionResult.PASS) return;
        }
    }

    /** Picks the block or entity under the crosshair into the hotbar; the stand-in picks nothing. */
    private void pickBlockOrEntity() {
    }

    public boolean isPaused() {
        return pause;
    }

    public boolean isWindowActive() {
        return true;
    }

    /** Leaves the level for the screen; the integrated server, if any, is stopped. */
    public void disconnect(Screen next, boolean keepResourcePacks) {
        if (singleplayerServer != null) singleplayerServer.halt(false);
        singleplayerServer = null;
        level = null;
        player = null;
        gameMode = null;
        gui.setScreen(next);
    }

    /**
     * Starts the world's integrated server and joins it: the server places a player for the user (at once, as the
     * server still runs on this thread until it starts), and the client handles the login it was sent, making its
     * level and local player.
     */
    public void doWorldLoad(LevelStorageSource.LevelStorageAccess access, String levelName, GameType gameType,
            ChunkGenerator generator) {
        IntegratedServer server = new IntegratedServer(access, levelName, gameType, generator);
        GameProfile profile = new GameProfile(
            UUID.nameUUIDFromBytes(("OfflinePlayer:" + user.getName()).getBytes(StandardCharsets.UTF_8)), user.getName());
        Connection serverEnd = new Connection();
        Connection clientEnd = new Connection(serverEnd);
        new ClientPacketListener(this, profile, clientEnd);
        server.execute(() -> server.getPlayerList().placeNewPlayer(serverEnd,
            new ServerPlayer(server, server.overworld(), profile), new CommonListenerCookie(profile)));
        server.setSingleplayerProfile(profile);
        singleplayerServer = server;
        server.start();
        clientEnd.handleReceived();
    }

    public void close() {
        soundManager.stop();
    }

    // Parts of the client

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, levelSource);
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public User getUser() {
        return user;
    }

    public DeltaTracker getDeltaTracker() {
        return DeltaTracker.ONE;
    }

    /** The play connection of the local player, if one is in a level. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The integrated server this client plays on, for a launcher that runs one itself. */
    public void setSingleplayerServer(IntegratedServer server) {
        singleplayerServer = server;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }
}
