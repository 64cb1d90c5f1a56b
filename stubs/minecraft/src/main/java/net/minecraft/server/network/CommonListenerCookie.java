// Stand-in for Minecraft's net.minecraft.server.network.CommonListenerCookie: only the members the program calls.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

/** What the login phase hands to the play-phase listener. */
public record CommonListenerCookie(GameProfile gameProfile) {
}
