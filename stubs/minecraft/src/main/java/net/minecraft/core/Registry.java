// Stand-in for Minecraft's net.minecraft.core.Registry: only the members the program calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Entries of one kind by id; ids and numeric ids follow registration order. */
public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    /** The entry's id, or the default id (or null) for an unregistered value. */
    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    /** The entry, or the default entry (or null) if absent. */
    T getValue(Identifier id);

    default T getValue(ResourceKey<T> key) {
        return getValue(key.identifier());
    }

    Optional<T> getOptional(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    @Override
    default Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    Stream<T> stream();

    int size();

    Holder<T> wrapAsHolder(T value);

    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    @SuppressWarnings("unchecked")
    static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        Registry<T> target = (Registry<T>) registry;
        return register(target, ResourceKey.create(target.key(), id), value);
    }

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, Identifier.parse(name), value);
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value);
        return value;
    }
}
