/*
 * Derives an item's sprite location from its registry key and caches it per item in a shared
 * static map; clear empties that cache so the next request works the location out again.
 */
package net.draviria.justifylasers.client.render;

import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Icons printed on schematics: an output's item texture, {@code <namespace>:textures/item/<path>.png},
 * looked up once per item until resources reload.
 */
public final class SchematicIcons {
    private static final Map<Item, Identifier> ICONS = new HashMap<>();

    public static Identifier request(ItemStack output) {
        // The key is the item, not the stack, so stacks that differ only in count or data share
        // one icon; minecraft:stick gives minecraft:textures/item/stick.png.
        return ICONS.computeIfAbsent(output.getItem(), item -> {
            Identifier key = BuiltInRegistries.ITEM.getKey(item);
            return GameVersion.id(key.getNamespace(), "textures/item/" + key.getPath() + ".png");
        });
    }

    public static void clear() {
        ICONS.clear();
    }

    private SchematicIcons() {
    }
}
