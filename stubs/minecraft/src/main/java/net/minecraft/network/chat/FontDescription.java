// Stand-in for Minecraft's net.minecraft.network.chat.FontDescription: only the members the program calls.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font text is drawn in. */
public interface FontDescription {
    FontDescription DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font loaded from resources by id. */
    record Resource(Identifier id) implements FontDescription {
    }
}
