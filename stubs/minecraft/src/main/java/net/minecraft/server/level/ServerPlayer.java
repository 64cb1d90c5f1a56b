// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only the members the program calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private RespawnConfig respawnConfig;
    private boolean isChangingDimension;
    private int containerCounter;

    /** Sends the slots and data slots of this player's menus to its client, under each menu's container id. */
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            connection.send(new ClientboundContainerSetContentPacket(menu.containerId, items, carried));
            for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, slot, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            connection.send(new ClientboundContainerSetDataPacket(menu.containerId, id, value));
        }
    };

    /** A player placed at its level's spawn point; PlayerList.placeNewPlayer then adds it to the level. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        BlockPos spawn = adjustSpawnLocation(level, level.getLevelData().getRespawnData().pos());
        snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
    }

    private BlockPos adjustSpawnLocation(ServerLevel level, BlockPos spawn) {
        return spawn;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Operators hold every permission; other players none. */
    public PermissionSet permissions() {
        return server.getPlayerList().isOp(new NameAndId(getGameProfile())) ? new PermissionSet(4)
                : PermissionSet.NO_PERMISSIONS;
    }

    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    /** A new game mode changes the player's abilities, which its client is sent. */
    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        if (connection != null) connection.send(new ClientboundPlayerAbilitiesPacket(getAbilities()));
        return true;
    }

    /** The level's entity tick: the inventory and the open menu sync, and the menu closes once it is no longer valid. */
    @Override
    public void tick() {
        if (containerMenu != inventoryMenu) inventoryMenu.broadcastChanges();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    /**
     * A player with a client connected is moved by its client, which reports its moves (handleMovePlayer); one
     * without (a test's player) is moved here.
     */
    @Override
    public boolean isLocalInstanceAuthoritative() {
        return connection == null || !connection.getConnection().isConnected();
    }

    /** The connection's tick: the player's own movement and living update. */
    public void doTick() {
        super.tick();
    }

    /** A chat line for this player, sent to its client. */
    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** A line over the hotbar for this player, sent to its client. */
    @Override
    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    /** The inventory's slots go to this player's client, and from then on what changes in them. */
    public void initInventoryMenu() {
        inventoryMenu.setSynchronizer(synchronizer);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }

    /** The drop key: throws one item of the selected stack, or all of it. */
    public void drop(boolean dropAll) {
        int slot = getInventory().getSelectedSlot();
        drop(getInventory().removeItem(slot, dropAll ? getInventory().getItem(slot).getCount() : 1), false);
    }

    /** Takes over a previous player object's state after respawn or a return from the End. */
    public void restoreFrom(ServerPlayer oldPlayer, boolean restoreAll) {
        if (restoreAll) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) {
                getInventory().setItem(i, oldPlayer.getInventory().getItem(i));
            }
        }
        respawnConfig = oldPlayer.respawnConfig;
    }

    /**
     * Opens the provider's menu with the next container id, from 1 to 100: the client is told to open its copy, then
     * gets the menu's slots and data slots, and from then on what changes in them.
     */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        menu.setSynchronizer(synchronizer);
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu here and on the client. */
    public void closeContainer() {
        connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** Closes the open menu on the server only (the client closed it). */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Moves the player, into another level when given one. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
            float yRot, float xRot, boolean resetCamera) {
        if (level != level()) {
            isChangingDimension = true;
            level().removePlayerImmediately(this, Entity.RemovalReason.CHANGED_DIMENSION);
            setLevel(level);
            snapTo(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
        }
        connection.teleport(x, y, z, yRot, xRot);
        return true;
    }

    public boolean isChangingDimension() {
        return isChangingDimension;
    }

    public void hasChangedDimension() {
        isChangingDimension = false;
    }

    /** The chunks the player's client has loaded: those within the view distance of 10 chunks. */
    public ChunkTrackingView getChunkTrackingView() {
        return new ChunkTrackingView(chunkPosition(), 10);
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        respawnConfig = config;
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
