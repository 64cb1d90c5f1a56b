// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: only the members the program calls.
package net.minecraft.nbt;

import java.util.Optional;

/** A number tag of any width. */
public interface NumericTag extends Tag {
    Number box();

    default byte byteValue() {
        return box().byteValue();
    }

    default short shortValue() {
        return box().shortValue();
    }

    default int intValue() {
        return box().intValue();
    }

    default long longValue() {
        return box().longValue();
    }

    default float floatValue() {
        return box().floatValue();
    }

    default double doubleValue() {
        return box().doubleValue();
    }

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(box());
    }
}
