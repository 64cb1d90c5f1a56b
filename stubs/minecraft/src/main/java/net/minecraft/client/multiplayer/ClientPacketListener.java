// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only the members the program calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * The client's end of the play connection: it joins a level and applies what the server sends, at the start of each
 * client tick.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private final Connection connection;
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile, Connection connection) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
        this.connection = connection;
        connection.setListener(this);
    }

    /** Sends a packet to the server, which handles it at its player's connection tick. */
    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public Connection getConnection() {
        return connection;
    }

    public ClientLevel getLevel() {
        return level;
    }

    /**
     * Joining: makes the level of the dimension and the local player in it, with its server player's entity id, and
     * hands both to the client.
     */
    @Override
    public void handleLogin(ClientboundLoginPacket packet) {
        level = new ClientLevel(this, packet.dimension(), minecraft.options.getEffectiveRenderDistance());
        LocalPlayer player = new LocalPlayer(level, this);
        player.setId(packet.playerId());
        level.addEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft);
        minecraft.gui.setScreen(null);
    }

    /** What the local player's game mode lets it do. */
    @Override
    public void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet) {
        Abilities abilities = minecraft.player.getAbilities();
        abilities.invulnerable = packet.invulnerable();
        abilities.flying = packet.flying();
        abilities.mayfly = packet.canFly();
        abilities.instabuild = packet.instabuild();
    }

    /** The server moved the local player: it takes the position, and the client reports it back as its move. */
    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        LocalPlayer player = minecraft.player;
        PositionMoveRotation moved = PositionMoveRotation.calculateAbsolute(PositionMoveRotation.of(player),
            packet.change(), packet.relatives());
        player.snapTo(moved.position().x, moved.position().y, moved.position().z, moved.yRot(), moved.xRot());
        player.setDeltaMovement(moved.deltaMovement());
        send(new ServerboundMovePlayerPacket.PosRot(player.getX(), player.getY(), player.getZ(), player.getYRot(),
            player.getXRot(), player.onGround()));
    }

    /** The view moved: the chunk cache keeps the chunks around the new centre. */
    @Override
    public void handleSetChunkCacheCenter(ClientboundSetChunkCacheCenterPacket packet) {
        level.getChunkSource().updateViewCenter(packet.x(), packet.z());
    }

    /** A chunk the server sends: the chunk cache loads its blocks and block entities. */
    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        ClientboundLevelChunkPacketData data = packet.getChunkData();
        level.getChunkSource().replaceWithPacketData(packet.getX(), packet.getZ(), data.getReadBuffer(),
            data.getHeightmaps(), data.getBlockEntitiesTagsConsumer(packet.getX(), packet.getZ()));
    }

    /** A block the server changed. */
    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        level.setBlock(packet.pos(), packet.blockState(), Block.UPDATE_ALL);
    }

    /**
     * An entity the local player now sees: made through its type's factory (another player as a remote player, known
     * by its id alone, as the stand-in sends no player list), with the server entity's ids and place.
     */
    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        Entity entity = packet.type() == EntityTypes.PLAYER ? new RemotePlayer(level, new GameProfile(packet.uuid(), ""))
            : packet.type().create(level, EntitySpawnReason.LOAD);
        if (entity == null) return;
        entity.recreateFromPacket(packet);
        level.addEntity(entity);
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        packet.entityIds().forEach(id -> level.removeEntity(id, Entity.RemovalReason.DISCARDED));
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity != null) entity.setDeltaMovement(packet.movement());
    }

    /** What another living entity holds and wears. */
    @Override
    public void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
        if (level.getEntity(packet.entity()) instanceof LivingEntity living) packet.slots().forEach(living::setItemSlot);
    }

    /** Another entity's position and rotation, which it moves to (or towards, when it interpolates). */
    @Override
    public void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity == null || entity == minecraft.player) return;
        entity.moveOrInterpolateTo(packet.values().position(), packet.values().yRot(), packet.values().xRot());
        entity.setOnGround(packet.onGround());
    }

    /** A block entity's data: the client's block entity at that position, of that type, loads it. */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = level.getBlockEntity(packet.pos());
        if (blockEntity != null && blockEntity.getType() == packet.type()) {
            blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), packet.tag()));
        }
    }

    /** A custom payload: Fabric's networking takes those it has receivers for. */
    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
    }

    /** The server no longer sends a chunk: the level drops it. */
    @Override
    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        level.getChunkSource().drop(packet.pos());
    }

    /** The server opened a menu: the client builds its copy and shows the screen bound to the menu's type. */
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.getType(), minecraft, packet.getContainerId(), packet.getTitle());
    }

    /** Every slot of the open menu, when the container id is that menu's. */
    @Override
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = openMenu(packet.containerId());
        if (menu != null) menu.initializeContents(packet.items(), packet.carriedItem());
    }

    /** One slot of the open menu, when the container id is that menu's. */
    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        AbstractContainerMenu menu = openMenu(packet.containerId());
        if (menu != null) menu.setItem(packet.slot(), packet.itemStack());
    }

    /** One data slot of the open menu, when the container id is that menu's. */
    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        AbstractContainerMenu menu = openMenu(packet.containerId());
        if (menu != null) menu.setData(packet.id(), packet.value());
    }

    /** The server closed the open menu: so does the client, with its screen. */
    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (openMenu(packet.containerId()) != null) minecraft.player.clientSideCloseContainer();
    }

    /** The local player's inventory menu for container id 0, else its open menu if it has the container id, else null. */
    private AbstractContainerMenu openMenu(int containerId) {
        LocalPlayer player = minecraft.player;
        if (player != null && containerId == player.inventoryMenu.containerId) return player.inventoryMenu;
        return player != null && player.containerMenu.containerId == containerId ? player.containerMenu : null;
    }

    /** A server message: over the hotbar, or into the chat. */
    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        if (packet.overlay()) minecraft.gui.setOverlayMessage(packet.content(), false);
        else minecraft.gui.addChatMessage(packet.content());
    }
}
