// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only the members the program calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's end of the play connection: it joins a level and applies what the server sends. */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private final Connection connection = new Connection();
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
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

    /** The server no longer sends a chunk: the level drops it. */
    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        level.getChunkSource().drop(packet.pos());
    }
}
