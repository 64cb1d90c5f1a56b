/*
 * Sends the player's chosen character to the server whenever the client player object or the
 * validated setting changes, and does nothing while JustifyApi.portals() is false.
 */
package net.draviria.justifylasers.loader.forge.client;

import java.lang.ref.WeakReference;

import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.character.PlayerCharacter;
import net.draviria.justifylasers.loader.forge.network.PlayerCharacterPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.minecraft.client.Minecraft;

/** Translates the ClientSettings preference into the per-player sync. */
public final class PlayerCharacterClient {
    private static WeakReference<Object> sentPlayer = new WeakReference<>(null);
    /**
     * -1 means nothing has been sent yet, so the first tick with a player always sends.
     */
    private static int sent = -1;

    public static void tick(Minecraft client) {
        if (client.player == null) {
            sentPlayer.clear();
            sent = -1;
            return;
        }
        if (!JustifyApi.portals()) {
            return;
        }

        int selected = PlayerCharacter.valid(ClientSettings.get().playerCharacter);
        // A new player object, for example after a respawn or world change, fails the identity
        // check, so the choice is sent again even if it is unchanged.
        if (sentPlayer.get() == client.player && selected == sent) {
            return;
        }
        ClientPlatform.sendPlayerCharacter(new PlayerCharacterPacket(selected));
        sent = selected;
        sentPlayer = new WeakReference<>(client.player);
    }

    private PlayerCharacterClient() {
    }
}
