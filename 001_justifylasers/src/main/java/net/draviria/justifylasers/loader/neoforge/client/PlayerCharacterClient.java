/*
 * Sends the locally chosen player character to the server when the choice or the player entity
 * changes, and applies incoming state packets to the matching entity of the client level;
 * initialize installs that receiver.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.lang.ref.WeakReference;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.character.PlayerCharacter;
import net.draviria.justifylasers.loader.neoforge.network.PlayerCharacterPacket;
import net.draviria.justifylasers.loader.neoforge.network.PlayerCharacterStatePayload;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.minecraft.client.Minecraft;

public final class PlayerCharacterClient {
    private PlayerCharacterClient() {}

    public static void initialize() {
        PlayerCharacterStatePayload.receiver = packet -> {
            Minecraft client = Minecraft.getInstance();
            if (client.level != null) packet.apply(client.level.getEntity(packet.entityId()));
        };
    }

    private static WeakReference<Object> sentPlayer = new WeakReference<>(null);
    /**
     * Last value sent; together with sentPlayer it suppresses repeat packets, and both are reset
     * when there is no player so a new player is sent the choice again.
     */
    private static int sent = -1;

    public static void tick(Minecraft client) {
        if (client.player == null) {
            sentPlayer.clear();
            sent = -1;
            return;
        }
        if (!JustifyApi.portals()) return;
        int selected = PlayerCharacter.valid(ClientSettings.get().playerCharacter);
        // A different player object resends even an unchanged selection.
        if (sentPlayer.get() == client.player && selected == sent) return;
        ClientPlatform.sendPlayerCharacter(new PlayerCharacterPacket(selected));
        sent = selected;
        sentPlayer = new WeakReference<>(client.player);
    }
}
