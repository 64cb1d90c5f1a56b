package net.draviria.justifylasers.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The program's item model type in a client's frame: held, hotbar and dropped items are drawn through it. */
class ItemModelFrameClientTest {
	/** The argument the program's item model set up the state's special layer with: the stack, context and gun visuals. */
	private static Record argument(ItemStackRenderState state) throws ReflectiveOperationException {
		Field layers = ItemStackRenderState.class.getDeclaredField("layers");
		layers.setAccessible(true);
		Object layer = ((List<?>) layers.get(state)).getFirst();
		Field argument = layer.getClass().getDeclaredField("argument");
		argument.setAccessible(true);
		return (Record) argument.get(layer);
	}

	private static Object component(Record record, String name) throws ReflectiveOperationException {
		Method accessor = record.getClass().getDeclaredMethod(name);
		accessor.setAccessible(true);
		return accessor.invoke(record);
	}

	/** The host clicks a mouse button, as the window would report it, for one tick. */
	private static void click(int button) {
		ClientTestWorld.pressMouse(button);
		ClientTestWorld.tick(1);
		ClientTestWorld.releaseMouse(button);
		ClientTestWorld.tick(5);
	}

	@Test
	void aFrameDrawsTheHeldHotbarAndDroppedItemsThroughTheProgramsItemModel() throws ReflectiveOperationException {
		Minecraft client = ClientTestWorld.client();
		BlockPos at = ClientTestWorld.area().offset(16, 0, 16);
		ServerPlayer host = ClientTestWorld.host();
		ItemStack gun = new ItemStack(ModPortals.PORTAL_GUN);
		List<Item> hotbar = List.of(ModPortals.PORTAL_GUN, ClientTestWorld.item("excursion_funnel").getItem(),
				ClientTestWorld.item("floor_button").getItem(), ModPortals.COMPANION_CUBE_ITEM, ModPortals.TURRET_ITEM);
		ItemEntity emitter = new ItemEntity(ClientTestWorld.level(), at.getX() + 0.5, at.getY(), at.getZ() - 2.5,
				ClientTestWorld.item("laser_emitter"));
		try {
			for (int x = -2; x <= 2; x++)
				for (int y = 0; y < 4; y++)
					for (int z : new int[] {-5, 5}) ClientTestWorld.level().setBlock(at.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
			host.getInventory().setSelectedSlot(0);
			host.getInventory().setItem(0, gun);
			for (int slot = 1; slot < hotbar.size(); slot++) host.getInventory().setItem(slot, new ItemStack(hotbar.get(slot)));
			host.setItemInHand(InteractionHand.OFF_HAND, ClientTestWorld.item("tag_gun"));
			// The host opens a blue portal on the south wall, then an orange one on the north wall.
			ClientTestWorld.moveHost(at);
			click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
			ClientTestWorld.stand(at, 180.0F);
			ClientTestWorld.tick(1);
			click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
			assertTrue(PortalNetwork.pair(ClientTestWorld.level(), ((PortalGunItem) gun.getItem()).channel(gun, host.getUUID())).linked());
			ClientTestWorld.level().addFreshEntity(emitter);
			long handFrames = PortalGunRenderer.firstPersonFrames;
			ClientTestWorld.tick(2);

			// The hotbar and the off hand slot: each stack's model is the program's, which draws the stack in the GUI.
			Map<Item, Record> drawn = new HashMap<>();
			List<GuiItemRenderState> items = new ArrayList<>();
			client.gameRenderer.gameRenderState().guiRenderState.forEachItem(items::add);
			for (GuiItemRenderState item : items) {
				Record argument = argument(item.itemStackRenderState());
				drawn.put(((ItemStack) component(argument, "stack")).getItem(), argument);
				assertEquals(ItemDisplayContext.GUI, component(argument, "context"));
			}
			assertTrue(drawn.keySet().containsAll(hotbar));
			assertTrue(drawn.containsKey(ModPortals.TAG_GUN));
			assertNotNull(component(drawn.get(ModPortals.TAG_GUN), "tag"));
			// The portal gun's visual takes the colour of the portal it opened last.
			PortalGunItem portalGun = (PortalGunItem) gun.getItem();
			int color = ((PortalGunRenderer.ItemVisual) component(drawn.get(ModPortals.PORTAL_GUN), "portal")).frame().color();
			assertEquals(portalGun.settings(gun).color(true), color);
			assertNotEquals(portalGun.settings(gun).color(false), color);
			// The dropped emitter is drawn on the ground, and the held portal gun by the program's first-person renderer.
			ItemEntityRenderState dropped = (ItemEntityRenderState) client.gameRenderer.gameRenderState().levelRenderState
					.entityRenderStates.stream().filter(state -> state instanceof ItemEntityRenderState).findFirst().orElseThrow();
			Record ground = argument(dropped.item);
			assertEquals(ClientTestWorld.item("laser_emitter").getItem(), ((ItemStack) component(ground, "stack")).getItem());
			assertEquals(ItemDisplayContext.GROUND, component(ground, "context"));
			assertTrue(PortalGunRenderer.firstPersonFrames > handFrames);
		} finally {
			emitter.discard();
			host.getInventory().clearContent();
			host.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
			PortalNetwork.clearChannel(ClientTestWorld.level(), ((PortalGunItem) gun.getItem()).channel(gun, host.getUUID()));
			ClientTestWorld.tick(2);
		}
	}
}
