// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile: only the members the program calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account id and name. */
public record GameProfile(UUID id, String name) {
}
