// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: only the members the program calls.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

/** A buffer that also knows the registries, for codecs of registry entries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(FriendlyByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
