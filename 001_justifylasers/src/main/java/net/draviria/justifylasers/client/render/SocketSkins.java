/*
 * Records on an item stack whether an entity is in floor button contact, and swaps its texture
 * paths to lit variants when that flag is set. The contact check is cached per entity for one game
 * tick, and texture reads only the flag that apply last wrote.
 */
package net.draviria.justifylasers.client.render;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.button.FloorButtonContact;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

final class SocketSkins {
	private record State(long tick, boolean active) {}

	/**
	 * Weak keys let entities that are no longer referenced drop out without explicit removal.
	 */
	private static final Map<Entity, State> CACHE = new WeakHashMap<>();

	static boolean active(Entity e) {
		State s = CACHE.get(e);
		long tick = e.level().getGameTime();
		// Recomputes at most once per entity per game tick; a different game time makes the stored
		// result stale.
		if (s == null || s.tick != tick) {
			s = new State(tick, FloorButtonContact.active(e));
			CACHE.put(e, s);
		}
		return s.active;
	}

	static ItemStack apply(ItemStack stack, Entity e) {
		CompoundTag n = GameVersion.itemData(stack);
		boolean active = active(e);
		// Writes the data back only when the stored flag differs, so repeated calls in one state
		// leave the stack unchanged.
		if (n.getBooleanOr("ButtonActive", false) != active) {
			n.putBoolean("ButtonActive", active);
			GameVersion.setItemData(stack, n);
		}
		return stack;
	}

	static Identifier texture(ItemStack stack, Identifier texture) {
		if (!GameVersion.itemData(stack).getBooleanOr("ButtonActive", false)) return texture;
		String path = texture.getPath();
		// Each replace changes the path only if it contains that fragment, so a path containing
		// /body gets /active there.
		return GameVersion.id(texture.getNamespace(),
			path.replace("/body", "/active")
				.replace("/cubecompanion.png", "/cubecompanion_on.png")
				.replace("/cubenormal.png", "/cubenormal_on.png")
				.replace("/ball.png", "/ball_on.png"));
	}

	private SocketSkins() {
	}
}
