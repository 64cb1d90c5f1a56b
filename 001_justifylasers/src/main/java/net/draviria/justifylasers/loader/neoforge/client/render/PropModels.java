/*
 * Registers with ResourceItemMeshes how portal props are drawn: companion, weighted and edgeless
 * cubes, item droppers, the faith plate and gel dispensers. For each item it gives a model path, a
 * tint per colour channel and, for most items, a texture remap. The model lambdas read
 * ClientSettings.get() every time they run, so a settings change switches the model JSON used
 * without registering again.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.function.Function;

import net.draviria.justifylasers.loader.neoforge.block.GelDispenserBlock;
import net.draviria.justifylasers.loader.neoforge.block.ItemDropperBlock;
import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModGels;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class PropModels {
    /**
     * Builds a model path in the justify_portal_gun namespace. For example, base "faith_plate"
     * with DEFAULT gives "models/item/faith_plate_default.json", and any other choice gives
     * "models/item/faith_plate.json".
     */
    private static Identifier model(String base, ClientSettings.PortalGunModel choice) {
        return GameVersion.id("justify_portal_gun",
                "models/item/" + base + (choice == ClientSettings.PortalGunModel.DEFAULT ? "_default" : "") + ".json");
    }

    public static void register() {
        // With the DEFAULT cube setting the companion cube uses the companion_cube model;
        // otherwise it reuses the weighted_cube model. Every channel tints white, and texture
        // paths containing /weighted_cube/ are redirected to /companion_cube/ before the
        // SocketSkins lookup.
        ResourceItemMeshes.registerMaterials(ModPortals.COMPANION_CUBE_ITEM, s -> model(ClientSettings.get().cubeModel == ClientSettings.PortalGunModel.DEFAULT ? "companion_cube" : "weighted_cube", ClientSettings.get().cubeModel),
                (s, c) -> 0xffffff, (s, t) -> SocketSkins.texture(s, GameVersion.id(t.getNamespace(), t.getPath().replace("/weighted_cube/", "/companion_cube/"))));
        ResourceItemMeshes.registerMaterials(ModPortals.WEIGHTED_CUBE_ITEM, s -> model("weighted_cube", ClientSettings.get().cubeModel), (s, c) -> 0xffffff, SocketSkins::texture);
        ResourceItemMeshes.registerMaterials(ModPortals.EDGELESS_SAFETY_CUBE_ITEM, s -> model("edgeless_safety_cube", ClientSettings.get().ballModel),
                (s, c) -> 0xffffff, SocketSkins::texture);
        for (ItemDropperBlock block : ModPortals.droppers())
            ResourceItemMeshes.register(block.asItem(), (Function<ItemStack, Identifier>) s -> model("item_dropper", ClientSettings.get().itemDropperModel), s -> 0xffffff);
        // The realistic model without faith-plate glass switches to the solid variant. When the
        // stack's FaithInactive flag is true, the texture ending in afp_top_on.png becomes its
        // _off.png counterpart; a missing flag counts as false.
        ResourceItemMeshes.registerMaterials(ModPortals.FAITH_PLATE.asItem(),
                s -> model(ClientSettings.get().faithPlateModel == ClientSettings.PortalGunModel.REALISTIC && !ClientSettings.get().faithPlateGlass
                        ? "faith_plate_solid" : "faith_plate", ClientSettings.get().faithPlateModel),
                (s, c) -> 0xffffff, (s, t) -> {
            String path = t.getPath();
            return GameVersion.itemData(s).getBooleanOr("FaithInactive", false) && path.endsWith("/afp_top_on.png")
                    ? GameVersion.id(t.getNamespace(), path.replace("_on.png", "_off.png")) : t;
        });
        // With the DEFAULT setting all dispensers share one model. Any other setting uses a
        // per-kind model, built with REALISTIC so no suffix is added. Only the "gel" channel takes
        // the kind's colour; all other channels tint white.
        for (GelDispenserBlock block : ModGels.dispensers())
            ResourceItemMeshes.registerMaterials(block.asItem(),
                    s -> ClientSettings.get().gelDispenserModel == ClientSettings.PortalGunModel.DEFAULT
                            ? model("gel_dispenser", ClientSettings.PortalGunModel.DEFAULT)
                            : model(block.kind.id + "_gel_dispenser", ClientSettings.PortalGunModel.REALISTIC),
                    (s, c) -> c.equals("gel") ? block.kind.rgb : 0xffffff);
    }

    private PropModels() {
    }
}
