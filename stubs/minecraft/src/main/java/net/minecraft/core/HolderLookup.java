// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only the members the program calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/** A registry's entries, readable. */
public interface HolderLookup<T> extends HolderGetter<T> {
    /** The lookup of one registry. */
    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    /** Access to all registries. */
    interface Provider {
        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
