/*
 * Registers model, tint and texture callbacks with ResourceItemMeshes for the portal props: cubes,
 * item droppers, the faith plate and gel dispensers. Each callback reads ClientSettings when it is
 * called rather than at registration, so a settings change switches models without registering
 * again. Every model path lives in the justify_portal_gun namespace.
 */
package net.draviria.justifylasers.client.render;

import java.util.function.Function;

import net.draviria.justifylasers.block.GelDispenserBlock;
import net.draviria.justifylasers.block.ItemDropperBlock;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModGels;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Selects the resource models for portal props according to the client settings. */
public final class PropModels {
    /**
     * The "_default" suffix is added only for the DEFAULT choice. For example, ("weighted_cube",
     * DEFAULT) gives models/item/weighted_cube_default.json, while any other choice gives
     * models/item/weighted_cube.json.
     */
    private static Identifier model(String base, ClientSettings.PortalGunModel choice) {
        return GameVersion.id(
                "justify_portal_gun",
                "models/item/" + base + (choice == ClientSettings.PortalGunModel.DEFAULT ? "_default" : "") + ".json"
        );
    }

    @SuppressWarnings("deprecation")
    public static void register() {
        // With the DEFAULT cube setting the companion cube uses companion_cube_default.json.
        // Otherwise it reuses the weighted_cube model and rewrites "/weighted_cube/" to
        // "/companion_cube/" in each texture path before SocketSkins picks the texture.
        ResourceItemMeshes.registerMaterials(
                ModPortals.COMPANION_CUBE_ITEM,
                stack -> model(ClientSettings.get().cubeModel == ClientSettings.PortalGunModel.DEFAULT
                        ? "companion_cube" : "weighted_cube", ClientSettings.get().cubeModel),
                (stack, tint) -> 0xffffff,
                (stack, texture) -> SocketSkins.texture(stack, GameVersion.id(texture.getNamespace(),
                        texture.getPath().replace("/weighted_cube/", "/companion_cube/"))));
        ResourceItemMeshes.registerMaterials(ModPortals.WEIGHTED_CUBE_ITEM, stack -> model(
                "weighted_cube", ClientSettings.get().cubeModel), (stack, tint) -> 0xffffff, SocketSkins::texture);
        ResourceItemMeshes.registerMaterials(ModPortals.EDGELESS_SAFETY_CUBE_ITEM,
                stack -> model("edgeless_safety_cube", ClientSettings.get().ballModel),
                (stack, tint) -> 0xffffff, SocketSkins::texture);
        // Every registered dropper shares the single item_dropper model with a white tint. The
        // cast selects the register overload that takes a Function.
        for (ItemDropperBlock dropper : ModPortals.droppers()) ResourceItemMeshes.register(dropper.asItem(),
                (Function<ItemStack, Identifier>) stack -> model("item_dropper", ClientSettings.get().itemDropperModel),
                stack -> 0xffffff);
        // The solid variant is chosen only when the faith plate setting is REALISTIC and glass is
        // turned off. The DEFAULT setting yields faith_plate_default.json whatever the glass
        // option is.
        ResourceItemMeshes.registerMaterials(ModPortals.FAITH_PLATE.asItem(), stack -> model(
                ClientSettings.get().faithPlateModel == ClientSettings.PortalGunModel.REALISTIC
                        && !ClientSettings.get().faithPlateGlass ? "faith_plate_solid" : "faith_plate",
                ClientSettings.get().faithPlateModel), (stack, tint) -> 0xffffff, (stack, texture) -> {
                    String path = texture.getPath();
                    // A stack flagged FaithInactive, with a missing flag read as false, swaps only
                    // the afp_top_on.png texture for its _off counterpart. Every other texture is
                    // returned unchanged.
                    if (GameVersion.itemData(stack).getBooleanOr("FaithInactive", false)
                            && path.endsWith("/afp_top_on.png")) {
                        return GameVersion.id(texture.getNamespace(), path.replace("_on.png", "_off.png"));
                    }
                    return texture;
                });
        // With the DEFAULT setting all dispensers share gel_dispenser_default.json. Otherwise each
        // one uses a model named after its kind id plus "_gel_dispenser", with no suffix because
        // REALISTIC is passed. Only the "gel" tint key takes the kind's colour, and all other keys
        // stay white.
        for (GelDispenserBlock dispenser : ModGels.dispensers()) ResourceItemMeshes.registerMaterials(dispenser.asItem(),
                stack -> ClientSettings.get().gelDispenserModel == ClientSettings.PortalGunModel.DEFAULT
                        ? model("gel_dispenser", ClientSettings.PortalGunModel.DEFAULT)
                        : model(dispenser.kind.id + "_gel_dispenser", ClientSettings.PortalGunModel.REALISTIC),
                (stack, tint) -> tint.equals("gel") ? dispenser.kind.rgb : 0xffffff);
    }

    private PropModels() {}
}
