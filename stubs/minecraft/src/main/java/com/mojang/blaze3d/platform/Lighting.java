// Stand-in for Minecraft's com.mojang.blaze3d.platform.Lighting: remembers the lighting set up last.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Entry current;

    public void setupFor(Entry entry) {
        this.current = entry;
    }

    public enum Entry {
        LEVEL,
        ITEMS_FLAT,
        ITEMS_3D,
        ENTITY_IN_UI
    }
}
