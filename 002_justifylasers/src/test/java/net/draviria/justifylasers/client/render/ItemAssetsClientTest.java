/*
 * Checks the addon's item assets in the started client. Each non-minecraft item that has a
 * resource mesh, and each portal or tag gun, must have the procedural item model. Then, for each
 * portal gun model setting, with the mesh caches cleared, every addon item is resolved and
 * submitted in the GUI and on the ground. The captured log must report no item mesh load failure.
 * The settings are restored in the finally block.
 */
package net.draviria.justifylasers.client.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The item definitions and placeholder meshes the addon ships, as the started client reads them. */
class ItemAssetsClientTest {
	@Test
	void everyMeshedItemAndGunHasTheProgramsModelAndItsMeshesLoadUnderEitherModelSetting() throws IllegalAccessException {
		Minecraft client = ClientTestWorld.client();
		List<Item> items = BuiltInRegistries.ITEM.stream()
				.filter(item -> !BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("minecraft")).toList();
		for (Item item : items) {
			// An item counts as meshed when a fresh stack gets a pose at zero and zero. Items
			// without a mesh need the procedural model only if they are portal or tag guns.
			boolean meshed = ResourceItemMeshes.pose(new ItemStack(item), 0.0F, 0.0F) != null;
			if (meshed || item instanceof PortalGunItem || item instanceof TagGunItem) {
				assertInstanceOf(ProceduralItemModel.class, client.getModelManager().itemModels().get(item), item.toString());
			}
		}
		// Each model setting (default, realistic with a solid faith plate) names its own meshes: every item is drawn
		// in the GUI and on the ground through its model, the meshes read anew.
		ClientSettings settings = ClientSettings.get();
		Map<Field, Object> saved = new HashMap<>();
		// Each public field of type PortalGunModel is found by reflection, saved, and set to every
		// model in turn. A new field of that type is therefore covered with no change here.
		for (Field field : ClientSettings.class.getFields()) {
			if (field.getType() == ClientSettings.PortalGunModel.class) saved.put(field, field.get(settings));
		}
		boolean glass = settings.faithPlateGlass;
		try {
			for (ClientSettings.PortalGunModel model : ClientSettings.PortalGunModel.values()) {
				for (Field field : saved.keySet()) field.set(settings, model);
				// The glass plate is used only with the DEFAULT model, so each other model is
				// drawn with the solid faith plate.
				settings.faithPlateGlass = model == ClientSettings.PortalGunModel.DEFAULT;
				// Clearing before each pass makes the meshes be read again under the current
				// model, instead of being served from the previous pass.
				ResourceItemMeshes.clear();
				String log = ClientTestWorld.log(() -> {
					for (Item item : items) {
						for (ItemDisplayContext context : new ItemDisplayContext[] {ItemDisplayContext.GUI, ItemDisplayContext.GROUND}) {
							ItemStackRenderState state = new ItemStackRenderState();
							client.getItemModelResolver().updateForTopItem(state, new ItemStack(item), context, client.level, client.player, 0);
							state.submit(new PoseStack(), new SubmitNodeStorage(), 0xF000F0, OverlayTexture.NO_OVERLAY, 0);
						}
					}
				});
				assertFalse(log.contains("Cannot load item mesh"), log);
			}
		} finally {
			for (Map.Entry<Field, Object> entry : saved.entrySet()) entry.getKey().set(settings, entry.getValue());
			settings.faithPlateGlass = glass;
			ResourceItemMeshes.clear();
		}
	}
}
