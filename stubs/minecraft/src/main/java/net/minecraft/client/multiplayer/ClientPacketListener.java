// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only the members the program calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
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

    /** Joining: makes the level of the dimension and the local player in it, and hands both to the client. */
    public void handleLogin(ResourceKey<Level> dimension) {
        level = new ClientLevel(this, dimension, minecraft.options.getEffectiveRenderDistance());
        LocalPlayer player = new LocalPlayer(level, this);
        level.addEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft);
        minecraft.gui.setScreen(null);
    }

    /** A chunk the server sends. */
    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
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

    /** The server moved the player: the local player takes that position and rotation, and reports it back. */
    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        LocalPlayer player = minecraft.player;
        player.snapTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        send(new ServerboundMovePlayerPacket.PosRot(player.getX(), player.getY(), player.getZ(), player.getYRot(),
            player.getXRot(), player.onGround()));
    }

    /** The server no longer sends a chunk: the level drops it. */
    @Override
    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        level.getChunkSource().drop(packet.pos());
    }
}
