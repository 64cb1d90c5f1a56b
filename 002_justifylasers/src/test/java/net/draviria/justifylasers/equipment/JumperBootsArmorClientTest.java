/*
 * Runs on the client and checks that a second server player's main-hand item and newly equipped
 * boots reach his client-side copy. It then checks that the boots are drawn with their own armour
 * material. The second player is added to the server's player list so the client tracks him. After
 * a couple of ticks his RemotePlayer is looked up by id and its equipment checked. The frame's
 * render state for a player is then submitted through a recording SubmitNodeStorage to capture the
 * render types used. The finally block removes the player and ticks so the client drops him too.
 */
package net.draviria.justifylasers.equipment;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Runs in the client JVM: another player's held items and armour reach the client, and his boots are drawn. */
class JumperBootsArmorClientTest {
	@Test
	void aSecondPlayerWhoPutsOnJumperBootsInViewIsDrawnWithThemThroughTheArmorLayer() {
		BlockPos o = ClientTestWorld.area();
		// The host stands at z+2 and the second player at z+6.5, four and a half blocks south.
		ClientTestWorld.moveHost(o.offset(8, 0, 2));
		// A second player joins ahead of the host (south) holding a tag gun, then puts on jumper boots from his off hand.
		GameProfile profile = new GameProfile(UUID.randomUUID(), "second");
		ServerPlayer second = new ServerPlayer(ClientTestWorld.server(), ClientTestWorld.level(), profile);
		// Yaw 180 turns the second player north, toward the host.
		second.snapTo(o.getX() + 8.5, o.getY(), o.getZ() + 6.5, 180.0F, 0.0F);
		second.setItemInHand(InteractionHand.MAIN_HAND, ClientTestWorld.item("tag_gun"));
		// placeNewPlayer with a bare Connection puts the player on the server's list, so his spawn
		// and equipment are sent to the client.
		ClientTestWorld.server().getPlayerList().placeNewPlayer(new Connection(), second, new CommonListenerCookie(profile));
		try {
			ClientTestWorld.tick(2);
			// assertInstanceOf returns its argument cast, so seen is the client's copy of the
			// second player.
			RemotePlayer seen = assertInstanceOf(RemotePlayer.class, ClientTestWorld.clientLevel().getEntity(second.getId()));
			assertTrue(seen.getMainHandItem().is(ModPortals.TAG_GUN));
			ItemStack boots = ClientTestWorld.item("jumper_boots");
			second.setItemInHand(InteractionHand.OFF_HAND, boots);
			// Using the boots from the off hand equips them, the same way using them puts them on
			// in JumperBootsUseTest.
			second.gameMode.useItem(second, ClientTestWorld.level(), boots, InteractionHand.OFF_HAND);
			ClientTestWorld.tick(2);
			assertTrue(seen.getItemBySlot(EquipmentSlot.FEET).is(ModPortals.JUMPER_BOOTS));

			// The frame's state of the second player holds his boots; submitted as the frame does, the armour layer
			// draws them with their own model (JumperBootsArmorMixin) in the boots' textures.
			LevelRenderState frame = ClientTestWorld.client().gameRenderer.gameRenderState().levelRenderState;
			// Takes the first player state in the last frame; orElseThrow fails the test if the
			// frame held none.
			EntityRenderState state = frame.entityRenderStates.stream().filter(s -> s.entityType == EntityTypes.PLAYER).findFirst().orElseThrow();
			assertTrue(assertInstanceOf(HumanoidRenderState.class, state).equipment.get(EquipmentSlot.FEET).is(ModPortals.JUMPER_BOOTS));
			List<RenderType> drawn = new ArrayList<>();
			// Records each render type passed for custom geometry, then lets the normal storage
			// handle it as well.
			SubmitNodeStorage nodes = new SubmitNodeStorage() {
				@Override
				public void submitCustomGeometry(PoseStack pose, RenderType material, SubmitNodeCollector.CustomGeometryRenderer geometry) {
					drawn.add(material);
					super.submitCustomGeometry(pose, material, geometry);
				}
			};
			// Submits at camera offset zero with a fresh pose stack; only the materials matter
			// here, not where they land.
			ClientTestWorld.client().getEntityRenderDispatcher().submit(state, frame.cameraRenderState, 0.0, 0.0, 0.0, new PoseStack(), nodes);
			// The boots must have been drawn with the cutout, no-cull armour type on their white
			// texture.
			assertTrue(drawn.contains(RenderTypes.armorCutoutNoCull(Identifier.parse("justify_portal_gun:textures/item/jumper_boots_white.png"))));
		} finally {
			ClientTestWorld.server().getPlayerList().remove(second);
			// Two ticks let the client see the removal before the next test runs.
			ClientTestWorld.tick(2);
		}
	}
}
