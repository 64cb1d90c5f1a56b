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
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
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
     * One client tick: queued tasks and the packets the server sent, what the crosshair is on, then the screen (or,
     * with none open, the player's hotbar, inventory, swap-hands, drop, attack and use keys), the game mode (which
     * tells the server a newly selected hotbar slot), the game renderer and level unless paused, music and sounds.
     */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (player != null) player.connection.getConnection().handleReceived();
        pause = singleplayerServer != null && gui.screen() != null && gui.screen().isPauseScreen();
        gameRenderer.pick(1.0F);
        if (gui.screen() != null) gui.screen().tick();
        else if (player != null) handleKeybinds();
        if (level != null && !pause) {
            if (gameMode != null) gameMode.tick();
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
        for (int i = 0; i < 9; i++) {
            if (options.keyHotbarSlots[i].consumeClick()) player.getInventory().setSelectedSlot(i);
        }
        while (options.keyInventory.consumeClick()) {
            gui.setScreen(player.isCreative() ? new CreativeModeInventoryScreen(player) : new InventoryScreen(player));
        }
        while (options.keySwapOffhand.consumeClick()) {
            if (!player.isSpectator()) {
                getConnection().send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND,
                    BlockPos.ZERO, Direction.DOWN));
            }
        }
        // The server drops from the slot it knows as selected, so it first learns of a newly selected one.
        while (options.keyDrop.consumeClick()) {
            gameMode.ensureHasSentCarriedItem();
            player.drop(false);
        }
        if (!player.getUseItem().isEmpty() && !options.keyUse.isDown() && gameMode != null) gameMode.releaseUsingItem(player);
        boolean brokeAtOnce = false;
        while (options.keyAttack.consumeClick()) brokeAtOnce |= startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        while (options.keyPickItem.consumeClick()) pickBlockOrEntity();
        continueAttack(!brokeAtOnce && options.keyAttack.isDown());
    }

    /**
     * A left click on what the crosshair is on: an entity is attacked, a block starts breaking; the hand swings.
     * Answers whether the block broke at once.
     */
    private boolean startAttack() {
        if (player == null || hitResult == null) return false;
        boolean broke = false;
        if (hitResult instanceof EntityHitResult hit) {
            gameMode.attack(player, hit.getEntity());
        } else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && !level.getBlockState(hit.getBlockPos()).isAir()) {
            gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
            broke = level.getBlockState(hit.getBlockPos()).isAir();
        }
        player.swing(InteractionHand.MAIN_HAND);
        return broke;
    }

    /** While the attack key is held on a block, keeps breaking it; otherwise breaking stops. */
    private void continueAttack(boolean breaking) {
        if (breaking && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            if (!level.getBlockState(pos).isAir() && gameMode.continueDestroyBlock(pos, hit.getDirection())) {
                player.swing(InteractionHand.MAIN_HAND);
            }
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    /**
     * A right click, with each hand in turn until one takes effect: on an entity, the click at its point, else on it as
     * a whole; on a block, the use on that block (a failure ends the click); then the use of the hand's item, if any.
     */
    private void startUseItem() {
        if (player == null || level == null || gameMode.isDestroying()) return;
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = InteractionResult.PASS;
            if (hitResult instanceof EntityHitResult hit) {
                result = gameMode.interactAt(player, hit.getEntity(), hit, hand);
                if (!result.consumesAction()) result = gameMode.interact(player, hit.getEntity(), hand);
            } else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                result = gameMode.useItemOn(player, hand, hit);
                if (result instanceof InteractionResult.Fail) return;
            }
            if (!(result instanceof InteractionResult.Success) && !player.getItemInHand(hand).isEmpty()) {
                result = gameMode.useItem(player, hand);
            }
            if (result instanceof InteractionResult.Success success) {
                if (success.swingHand()) player.swing(hand);
                return;
            }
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
