// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: only the members the program calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

/** The kind of one item component; persistent kinds carry the codec that saves them. */
public final class DataComponentType<T> {
    private final Codec<T> codec;

    private DataComponentType(Codec<T> codec) {
        this.codec = codec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** The codec, or null for a kind that is not saved. */
    public Codec<T> codec() {
        return codec;
    }

    public boolean isTransient() {
        return codec == null;
    }

    public static final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            return new DataComponentType<>(codec);
        }
    }
}
