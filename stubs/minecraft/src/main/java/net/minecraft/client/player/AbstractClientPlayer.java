// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: only the members the program calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/** A player as a client sees it. */
public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot());
    }
}
