// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only the members the program calls.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.Identifier;

/** A sound by id, heard up to a fixed range or a range that grows with the volume. */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }

}
