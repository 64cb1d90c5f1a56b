/*
 * Gives every Player an int character slot through the PlayerCharacter interface and saves it with
 * the player. Every write passes through PlayerCharacter.valid, and the value is stored under the
 * key "JustifyCharacter" at the end of both saving and loading.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.character.PlayerCharacter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores the player's selected character and persists it in the player's
 * save data.
 */
@Mixin(Player.class)
abstract class PlayerCharacterMixin implements PlayerCharacter {
    /**
     * Holds a value produced by PlayerCharacter.valid after any setter call; it starts at Java's
     * default of 0.
     */
    @Unique
    private int justify$character;

    @Override
    public int justifyCharacter() {
        return this.justify$character;
    }

    @Override
    public void justifyCharacter(int character) {
        // Loads also go through this setter, so a stored value is normalised the same way as a
        // live change.
        this.justify$character = PlayerCharacter.valid(character);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void saveCharacter(ValueOutput output, CallbackInfo callback) {
        output.putInt("JustifyCharacter", this.justifyCharacter());
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void readCharacter(ValueInput input, CallbackInfo callback) {
        // A save without the key reads as 0, which is then passed through valid like any other
        // value.
        this.justifyCharacter(input.getIntOr("JustifyCharacter", 0));
    }
}
