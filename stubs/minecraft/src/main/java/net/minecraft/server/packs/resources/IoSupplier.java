// Stand-in for Minecraft's net.minecraft.server.packs.resources.IoSupplier: only the members the program calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;

/** Supplies a value, or fails with an I/O error. */
@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
