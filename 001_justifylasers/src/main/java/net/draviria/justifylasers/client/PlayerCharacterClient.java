/*
 * Syncs the player character choice with the server. initialize must run first; it installs the
 * receiver that applies incoming state packets to the entity they name in the current level. tick
 * sends the selection, as returned by PlayerCharacter.valid, only while portals are enabled. It
 * resends whenever the local player object changes or the selection differs from the last one
 * sent.
 */
package net.draviria.justifylasers.client;

import java.lang.ref.WeakReference;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.character.PlayerCharacter;
import net.draviria.justifylasers.network.PlayerCharacterPacket;
import net.draviria.justifylasers.network.PlayerCharacterStatePayload;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.minecraft.client.Minecraft;

public final class PlayerCharacterClient {
    public static void initialize() {
        PlayerCharacterStatePayload.receiver = packet -> {
            Minecraft client = Minecraft.getInstance();
            if (client.level != null)
                packet.apply(client.level.getEntity(packet.entityId()));
        };
    }

    private static WeakReference<Object> sentPlayer = new WeakReference<>(null);
    private static int sent = -1;

    public static void tick(Minecraft client) {
        if (client.player == null) {
            // Forgetting what was sent means the first tick with a player after rejoining always
            // sends again.
            sentPlayer.clear();
            sent = -1;
            return;
        }
        if (!JustifyApi.portals()) return;
        int selected = PlayerCharacter.valid(ClientSettings.get().playerCharacter);
        if (sentPlayer.get() != client.player || selected != sent) {
            ClientPlatform.sendPlayerCharacter(new PlayerCharacterPacket(selected));
            sent = selected;
            sentPlayer = new WeakReference<>(client.player);
        }
    }

    private PlayerCharacterClient() {
    }
}
