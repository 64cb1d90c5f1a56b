// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: only the members the program calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The local player's actions that the server carries out. The server is the integrated one in this process, so an
 * action reaches the player's server side at the server's next tick.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Stops using the held item; players of the stand-in never hold one in use, so there is nothing to stop. */
    public void releaseUsingItem(Player player) {
    }

    /** Clicks button id of the open container menu with that id on the server. */
    public void handleInventoryButtonClick(int containerId, int id) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) return;
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(minecraft.player.getUUID());
            if (player != null && player.containerMenu.containerId == containerId) player.containerMenu.clickMenuButton(player, id);
        });
    }
}
