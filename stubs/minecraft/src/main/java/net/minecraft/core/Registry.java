// Stand-in for Minecraft's net.minecraft.core.Registry: only the members the program calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Entries of one kind by id, in registration order. */
public interface Registry<T> extends HolderLookup.RegistryLookup<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The entry's id, or the default id (or null) for an unregistered value. */
    Identifier getKey(T value);

    /** The entry, or the default entry (or null) if absent. */
    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    @Override
    default Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    Stream<T> stream();

    Holder<T> wrapAsHolder(T value);

    @SuppressWarnings("unchecked")
    static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        Registry<T> target = (Registry<T>) registry;
        return register(target, ResourceKey.create(target.key(), id), value);
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value);
        return value;
    }
}
