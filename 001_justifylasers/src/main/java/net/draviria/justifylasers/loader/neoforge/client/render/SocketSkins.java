/*
 * Decides once per game tick per entity whether that entity touches a floor button. It mirrors
 * that flag into a ButtonActive boolean in an item's data. texture reads only the stored flag, so
 * apply must run on the stack first for the swap to match the entity's current contact state.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.button.FloorButtonContact;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** Per-tick floor-button contact state and the matching active textures for items. */
final class SocketSkins {
    private record State(long tick, boolean active) {}

    /**
     * Weak keys let entries disappear once an entity is no longer referenced elsewhere, so
     * despawned entities do not pile up.
     */
    private static final Map<Entity, State> CACHE = new WeakHashMap<>();

    static boolean active(Entity e) {
        State s = CACHE.get(e);
        // One floor scan per entity per game tick.
        long tick = e.level().getGameTime();
        if (s == null || s.tick != tick) {
            s = new State(tick, FloorButtonContact.active(e));
            CACHE.put(e, s);
        }
        return s.active;
    }

    static ItemStack apply(ItemStack stack, Entity e) {
        CompoundTag n = GameVersion.itemData(stack);
        boolean active = active(e);
        // Item data is written back only when the flag changes, not on every call.
        if (n.getBooleanOr("ButtonActive", false) != active) {
            n.putBoolean("ButtonActive", active);
            GameVersion.setItemData(stack, n);
        }
        return stack;
    }

    static Identifier texture(ItemStack stack, Identifier texture) {
        if (!GameVersion.itemData(stack).getBooleanOr("ButtonActive", false)) {
            return texture;
        }
        String path = texture.getPath();
        // Every occurrence of each pattern is replaced. For example,
        // "textures/body/cubenormal.png" becomes "textures/active/cubenormal_on.png". A path
        // matching none of the patterns comes back unchanged under the same namespace.
        return GameVersion.id(texture.getNamespace(),
                path.replace("/body", "/active").replace("/cubecompanion.png", "/cubecompanion_on.png")
                .replace("/cubenormal.png", "/cubenormal_on.png").replace("/ball.png", "/ball_on.png"));
    }

    private SocketSkins() {}
}
