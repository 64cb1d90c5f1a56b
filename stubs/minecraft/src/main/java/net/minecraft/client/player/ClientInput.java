// Stand-in for Minecraft's net.minecraft.client.player.ClientInput: only the members the program calls.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/**
 * The local player's movement keys, and the move vector they give (x to the left, y forward, each -1 to 1). Its
 * tick reads the keys anew; this base holds none (see KeyboardInput).
 */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;

    public void tick() {
    }

    public Vec2 getMoveVector() {
        return new Vec2(axis(keyPresses.left(), keyPresses.right()), axis(keyPresses.forward(), keyPresses.backward()));
    }

    private static float axis(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
    }
}
