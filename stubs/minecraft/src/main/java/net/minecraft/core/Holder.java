// Stand-in for Minecraft's net.minecraft.core.Holder: only the members the program calls.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A reference to a registry entry (or a bare value). */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().filter(key::equals).isPresent();
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A value outside any registry. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    /** A registered entry with its key and tags. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        /** Sets the tags this entry is in (bound from the data packs when they are loaded). */
        public void bindTags(Collection<TagKey<T>> bound) {
            tags.clear();
            tags.addAll(bound);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
