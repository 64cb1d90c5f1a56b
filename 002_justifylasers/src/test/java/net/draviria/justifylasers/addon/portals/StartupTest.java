/*
 * Checks that one server start brings up the addon: the API reports portals on and lasers off,
 * content is present in several registries, and the funnel network's world-tick hook runs, seen as
 * a field that appears only after ticks.
 */
package net.draviria.justifylasers.addon.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.funnel.FunnelNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class StartupTest {
	@Test
	void startsWithTheAddonContentAndItsWorldTickHooks() {
		TestWorld.server();
		assertTrue(JustifyApi.portals());
		assertEquals(false, JustifyApi.lasers());
		// registered throws an AssertionError when an id is missing or maps back to another key,
		// so each of these lines asserts on its own.
		TestWorld.registered(BuiltInRegistries.BLOCK, "justify_portal_gun:laser_emitter");
		TestWorld.registered(BuiltInRegistries.MENU, "justify_portal_gun:excursion_funnel");
		TestWorld.registered(BuiltInRegistries.ENTITY_TYPE, "justify_portal_gun:gel_blob");
		TestWorld.registered(BuiltInRegistries.CHUNK_GENERATOR, "justify_portal_gun:test_chamber");

		// FunnelNetwork builds its fields only in its end-of-world-tick hook.
		BlockPos floor = TestWorld.area().below();
		// The player stands on the new area's stone four cells south of the cell where the funnel
		// is placed.
		var player = TestWorld.player(floor.above().offset(0, 0, 4));
		var funnel = TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:excursion_funnel");
		TestWorld.use(player, new ItemStack(funnel), floor, Direction.UP);
		assertTrue(FunnelNetwork.fields(TestWorld.level()).stream().noneMatch(field -> field.source().equals(floor.above())));
		TestWorld.tick(2);
		assertTrue(FunnelNetwork.fields(TestWorld.level()).stream().anyMatch(field -> field.source().equals(floor.above())));
	}
}
