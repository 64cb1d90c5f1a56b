/*
 * Checks which item and character mesh files one client frame reads. It places a funnel, hands the
 * host a portal gun and joins a second player set to character 1. Then, for each portal gun model
 * value, it points both model settings at that value, empties the ResourceItemMeshes cache and
 * ticks once. The cache's keys after that tick are the files the frame asked for, so the asserts
 * can tell which suffix variant was loaded and that the character's mesh was read. Settings,
 * cache, player, inventory and block are put back in finally.
 */
package net.draviria.justifylasers.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.mojang.authlib.GameProfile;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.character.PlayerCharacter;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The meshes the addon's client module binds to the portal gun and the funnels, and the characters', as a frame asks them. */
class MeshBindingsClientTest {
	/** The meshes read since the last ResourceItemMeshes.clear(). */
	private static Set<String> asked() throws ReflectiveOperationException {
		// Reads the private static CACHE map by reflection, so renaming that field makes this
		// helper throw NoSuchFieldException; the keys are compared as strings.
		Field cache = ResourceItemMeshes.class.getDeclaredField("CACHE");
		cache.setAccessible(true);
		return ((Map<?, ?>) cache.get(null)).keySet().stream().map(Object::toString).collect(Collectors.toSet());
	}

	@Test
	void aFrameAsksTheHeldGunsAndPlacedFunnelsMeshesByTheModelSettingsAndAPlayersCharacterMesh()
			throws ReflectiveOperationException {
		BlockPos o = ClientTestWorld.area();
		ClientTestWorld.moveHost(o.offset(8, 0, 2));
		ServerPlayer host = ClientTestWorld.host();
		// A funnel on the floor ahead of the host, then a portal gun in the host's hand.
		BlockPos funnel = o.offset(11, 0, 6);
		// The funnel is used on the top face of the block below, so it ends up in the funnel cell
		// that the later asserts and the cleanup use.
		ClientTestWorld.use(ClientTestWorld.item("excursion_funnel"), funnel.below(), Direction.UP);
		host.getInventory().setSelectedSlot(0);
		host.getInventory().setItem(0, new ItemStack(ModPortals.PORTAL_GUN));
		// A second player playing Chell joins ahead of the host (south).
		GameProfile profile = new GameProfile(UUID.randomUUID(), "chell");
		ServerPlayer second = new ServerPlayer(ClientTestWorld.server(), ClientTestWorld.level(), profile);
		// Yaw 180 turns the second player north, back toward the host standing at z + 2.
		second.snapTo(o.getX() + 8.5, o.getY(), o.getZ() + 6.5, 180.0F, 0.0F);
		((PlayerCharacter) second).justifyCharacter(1);
		ClientTestWorld.server().getPlayerList().placeNewPlayer(new Connection(), second, new CommonListenerCookie(profile));
		ClientSettings settings = ClientSettings.get();
		// Both settings are saved before the loop writes them, and the finally block restores
		// them.
		ClientSettings.PortalGunModel gunModel = settings.portalGunModel, funnelModel = settings.funnelModel;
		try {
			// Two ticks let the placed funnel and the new player reach the client before the
			// frames under test.
			ClientTestWorld.tick(2);
			assertTrue(ClientTestWorld.level().getBlockState(funnel).is(ModPortals.FUNNEL));
			assertEquals(1, ((PlayerCharacter) ClientTestWorld.clientLevel().getEntity(second.getId())).justifyCharacter());
			for (ClientSettings.PortalGunModel model : ClientSettings.PortalGunModel.values()) {
				settings.portalGunModel = model;
				settings.funnelModel = model;
				// For REALISTIC the expected file is portal_gun_realistic.json and the unwanted
				// one is portal_gun.json; for every other model the two swap.
				String name = model == ClientSettings.PortalGunModel.REALISTIC ? "_realistic.json" : ".json";
				String other = model == ClientSettings.PortalGunModel.REALISTIC ? ".json" : "_realistic.json";
				// The caches are dropped as a resource reload does, so one frame reads anew what it draws.
				ResourceItemMeshes.clear();
				// firstPersonFrames must grow during the tick, which shows the first-person gun
				// pass ran in that frame.
				long hand = PortalGunRenderer.firstPersonFrames;
				String log = ClientTestWorld.log(() -> ClientTestWorld.tick(1));
				Set<String> asked = asked();
				assertTrue(PortalGunRenderer.firstPersonFrames > hand);
				assertTrue(asked.contains("justify_portal_gun:models/item/portal_gun" + name), asked::toString);
				assertFalse(asked.contains("justify_portal_gun:models/item/portal_gun" + other), asked::toString);
				assertTrue(asked.contains("justify_portal_gun:models/item/excursion_funnel" + name), asked::toString);
				assertFalse(asked.contains("justify_portal_gun:models/item/excursion_funnel" + other), asked::toString);
				assertTrue(asked.contains("justify_portal_gun:models/characters/chell.json"), asked::toString);
				// The captured log of that one tick must hold no mesh load failure.
				assertFalse(log.contains("Cannot load item mesh"), log);
			}
		} finally {
			settings.portalGunModel = gunModel;
			settings.funnelModel = funnelModel;
			ResourceItemMeshes.clear();
			// The second player is removed and the funnel cell is set to air, and then two ticks
			// carry those changes to the client.
			ClientTestWorld.server().getPlayerList().remove(second);
			host.getInventory().clearContent();
			ClientTestWorld.level().setBlock(funnel, Blocks.AIR.defaultBlockState(), 3);
			ClientTestWorld.tick(2);
		}
	}
}
