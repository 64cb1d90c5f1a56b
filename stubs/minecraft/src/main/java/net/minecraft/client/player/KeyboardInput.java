// Stand-in for Minecraft's net.minecraft.client.player.KeyboardInput: the local player's input from the options' key bindings.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;

/** Each tick, the movement, jump, sneak and sprint bindings held now become the key presses. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    @Override
    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(),
                options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(),
                options.keySprint.isDown());
    }
}
