// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: only the members the program calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.Supplier;

/** A value with a stable lower-case name, used in block state properties and codecs. */
public interface StringRepresentable {
    String getSerializedName();

    /** A codec writing an enum constant by its serialized name. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        E[] constants = values.get();
        return Codec.STRING.validate(name -> {
            for (E constant : constants) if (constant.getSerializedName().equals(name)) return DataResult.success(name);
            return DataResult.error(() -> "Unknown element name: " + name);
        }).xmap(name -> {
            for (E constant : constants) if (constant.getSerializedName().equals(name)) return constant;
            throw new IllegalArgumentException(name);
        }, StringRepresentable::getSerializedName);
    }
}
