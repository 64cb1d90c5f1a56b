// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only the members the program calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.level.storage.ServerLevelData;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * A player joins: it takes the world's game type, it gets its connection listener, its client logs in (the
     * player's entity id and dimension, its abilities and its position), and it enters the level it was created in.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.gameMode.changeGameModeForPlayer(((ServerLevelData) player.level().getLevelData()).getGameType());
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        player.connection.send(new ClientboundLoginPacket(player.getId(), player.level().dimension()));
        player.connection.send(new ClientboundPlayerAbilitiesPacket(player.getAbilities()));
        player.connection.send(new ClientboundPlayerPositionPacket(0, PositionMoveRotation.of(player), Set.of()));
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.level().addNewPlayer(player);
        player.initInventoryMenu();
    }

    public void remove(ServerPlayer player) {
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID());
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    /** Makes the player an operator, which grants the gamemaster permissions. */
    public void op(NameAndId player) {
        ops.add(player.id());
    }

    public boolean isOp(NameAndId player) {
        return ops.contains(player.id());
    }
}
