/*
 * Checks that starting the server registers the portal guns, cubes, turret, their entity types and
 * the tag gun's menu, and that a sound event is bound to every portal, gel and turret cue and
 * every turret voice line.
 */
package net.draviria.justifylasers.addon.portals.registry;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.gel.GelAudio;
import net.draviria.justifylasers.portal.PortalAudio;
import net.draviria.justifylasers.turret.TurretAudio;
import net.draviria.justifylasers.turret.TurretVoices;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

class PortalPortalsTest {
	@Test
	void startRegistersGunsCubesTurretsAndBindsEveryCue() {
		TestWorld.server();
		// The first id is in the justifylasers namespace, unlike all the others here.
		for (String item : new String[] {"justifylasers:portal_gun", "justify_portal_gun:portal_gun_blue",
				"justify_portal_gun:tag_gun", "justify_portal_gun:companion_cube", "justify_portal_gun:reflection_cube",
				"justify_portal_gun:turret"})
			TestWorld.registered(BuiltInRegistries.ITEM, item);
		for (String type : new String[] {"justify_portal_gun:companion_cube", "justify_portal_gun:reflection_cube",
				"justify_portal_gun:turret"})
			TestWorld.registered(BuiltInRegistries.ENTITY_TYPE, type);
		TestWorld.registered(BuiltInRegistries.MENU, "justify_portal_gun:tag_gun");

		for (PortalAudio.Cue cue : PortalAudio.Cue.values()) assertNotNull(PortalAudio.sound(cue), cue.name());
		for (GelAudio.Cue cue : GelAudio.Cue.values()) assertNotNull(GelAudio.event(cue), cue.name());
		for (TurretAudio.Cue cue : TurretAudio.Cue.values()) assertNotNull(TurretAudio.event(cue), cue.name());
		for (int i = 0; i < TurretVoices.count(); i++) assertNotNull(TurretVoices.event(i), TurretVoices.line(i).name());
		// One spot check that the bound events are also in the sound registry, under the name
		// formed from the family and the cue.
		TestWorld.registered(BuiltInRegistries.SOUND_EVENT, "justify_portal_gun:portal_fire_blue");
	}
}
