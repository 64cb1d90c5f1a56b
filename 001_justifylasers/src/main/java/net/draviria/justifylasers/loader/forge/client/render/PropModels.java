/*
 * Binds each prop item to a model path that is chosen at draw time from the client settings, plus
 * a tint and, for some items, a texture remapping hook. Every model lambda calls
 * ClientSettings.get() each time it runs, so a changed setting swaps the model on the next draw
 * without registering again.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.util.function.Function;

import net.draviria.justifylasers.loader.forge.block.GelDispenserBlock;
import net.draviria.justifylasers.loader.forge.block.ItemDropperBlock;
import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModGels;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Registers item models for carried props and placed machinery. */
public final class PropModels {
    /**
     * Appends _default only for the DEFAULT choice. For example, base weighted_cube with DEFAULT
     * gives models/item/weighted_cube_default.json, and any other choice gives
     * models/item/weighted_cube.json.
     */
    private static ResourceLocation model(String base, ClientSettings.PortalGunModel choice) {
        return GameVersion.id("justify_portal_gun", "models/item/" + base
                + (choice == ClientSettings.PortalGunModel.DEFAULT ? "_default" : "") + ".json");
    }

    public static void register() {
        // Outside DEFAULT, the companion cube reuses the weighted cube model. Its material hook
        // therefore rewrites /weighted_cube/ texture paths to /companion_cube/ before SocketSkins
        // picks the texture.
        ResourceItemMeshes.registerMaterials(ModPortals.COMPANION_CUBE_ITEM,
                stack -> model(ClientSettings.get().cubeModel == ClientSettings.PortalGunModel.DEFAULT
                        ? "companion_cube" : "weighted_cube", ClientSettings.get().cubeModel),
                (stack, index) -> 0xFFFFFF,
                (stack, material) -> SocketSkins.texture(stack, GameVersion.id(material.getNamespace(),
                        material.getPath().replace("/weighted_cube/", "/companion_cube/"))));
        ResourceItemMeshes.registerMaterials(ModPortals.WEIGHTED_CUBE_ITEM,
                stack -> model("weighted_cube", ClientSettings.get().cubeModel), (stack, index) -> 0xFFFFFF,
                SocketSkins::texture);
        ResourceItemMeshes.registerMaterials(ModPortals.EDGELESS_SAFETY_CUBE_ITEM,
                stack -> model("edgeless_safety_cube", ClientSettings.get().ballModel), (stack, index) -> 0xFFFFFF,
                SocketSkins::texture);
        // Every dropper variant shares one model. The Function cast selects the register overload
        // that takes a model function and a plain tint.
        for (ItemDropperBlock dropper : ModPortals.droppers()) {
            ResourceItemMeshes.register(dropper.asItem(),
                    (Function<ItemStack, ResourceLocation>) stack -> model("item_dropper",
                    ClientSettings.get().itemDropperModel), stack -> 0xFFFFFF);
        }
        // The solid variant is used only when the model is REALISTIC and glass is switched off.
        // Every other combination uses faith_plate.
        ResourceItemMeshes.registerMaterials(ModPortals.FAITH_PLATE.asItem(),
                stack -> model(ClientSettings.get().faithPlateModel == ClientSettings.PortalGunModel.REALISTIC
                        && !ClientSettings.get().faithPlateGlass
                ? "faith_plate_solid" : "faith_plate", ClientSettings.get().faithPlateModel), (stack, index) -> 0xFFFFFF,
                (stack, material) -> {
                    String path = material.getPath();
                    // An inactive plate swaps only its top texture, so a path ending in
                    // afp_top_on.png becomes afp_top_off.png. Every other material is returned as
                    // given.
                    if (GameVersion.itemData(stack).getBoolean("FaithInactive") && path.endsWith("/afp_top_on.png")) {
                        return GameVersion.id(material.getNamespace(), path.replace("_on.png", "_off.png"));
                    }
                    return material;
                });
        for (GelDispenserBlock dispenser : ModGels.dispensers()) {
            // With DEFAULT, all kinds share gel_dispenser_default.json. Otherwise each kind gets
            // its own realistic model, named from its kind id plus _gel_dispenser. Only the tint
            // index gel takes the kind's colour, and the rest stay white.
            ResourceItemMeshes.registerMaterials(dispenser.asItem(), stack -> ClientSettings.get().gelDispenserModel
                            == ClientSettings.PortalGunModel.DEFAULT
                            ? model("gel_dispenser", ClientSettings.PortalGunModel.DEFAULT)
                            : model(dispenser.kind.id + "_gel_dispenser", ClientSettings.PortalGunModel.REALISTIC),
                    (stack, index) -> index.equals("gel") ? dispenser.kind.rgb : 0xFFFFFF);
        }
    }

    private PropModels() {
    }
}
