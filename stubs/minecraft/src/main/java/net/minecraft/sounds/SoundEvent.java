// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only the members the program calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound by id, heard over a range that grows with its volume. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
