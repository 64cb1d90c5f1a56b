// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: only the members the program calls.
package net.minecraft.nbt;

import java.util.Optional;

/** A number tag of any width. */
public interface NumericTag extends Tag {
    Number box();

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(box());
    }
}
