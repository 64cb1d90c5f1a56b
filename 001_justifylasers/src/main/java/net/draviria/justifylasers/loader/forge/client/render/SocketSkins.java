/*
 * Tracks, for each entity, whether FloorButtonContact reports it active, and recomputes that at
 * most once per game tick. apply() copies the flag into the stack's ButtonActive data, and
 * texture() reads only that data to pick an "on" texture. A stack therefore has to pass through
 * apply() before texture() can see the current state.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.forge.button.FloorButtonContact;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

final class SocketSkins {
    private record State(long tick, boolean active) {}
    /**
     * Weak keys let an entry disappear once its entity is no longer strongly referenced elsewhere.
     */
    private static final Map<Entity, State> CACHE = new WeakHashMap<>();

    static boolean active(Entity entity) {
        State state = CACHE.get(entity);
        long tick = entity.level().getGameTime();
        // A state stored at any other game time is treated as stale, so contact is checked again
        // on each new tick.
        if (state == null || state.tick != tick) {
            state = new State(tick, FloorButtonContact.active(entity));
            CACHE.put(entity, state);
        }
        return state.active;
    }

    static ItemStack apply(ItemStack stack, Entity entity) {
        CompoundTag tag = GameVersion.itemData(stack);
        boolean active = active(entity);
        // The item data is written back only when the flag changes, which avoids rewriting it
        // every frame.
        if (tag.getBoolean("ButtonActive") != active) {
            tag.putBoolean("ButtonActive", active);
            GameVersion.setItemData(stack, tag);
        }
        return stack;
    }

    /**
     * For example, a path ending "/cubenormal.png" becomes "/cubenormal_on.png", and any "/body"
     * segment becomes "/active". Paths that match none of the patterns come back unchanged.
     */
    static ResourceLocation texture(ItemStack stack, ResourceLocation texture) {
        if (!GameVersion.itemData(stack).getBoolean("ButtonActive")) {
            return texture;
        }
        String path = texture.getPath();
        return GameVersion.id(texture.getNamespace(),
            path.replace("/body", "/active")
                .replace("/cubecompanion.png", "/cubecompanion_on.png")
                .replace("/cubenormal.png", "/cubenormal_on.png")
                .replace("/ball.png", "/ball_on.png"));
    }

    private SocketSkins() {}
}
