/*
 * Picks turret item models, tint colors and texture overrides from the item kind, the client's
 * turret model setting and the stack's custom name. namedSkin() maps the name to a skin key, and
 * register() uses it in the model, color and texture callbacks it gives ResourceItemMeshes for
 * each of the four turret items.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.List;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TurretAppearance {

    public static String namedSkin(ItemStack stack){
        Component name=GameVersion.customName(stack);
        // The two excluded items never get a named skin; names are compared ignoring case, so
        // "DINNERBONE" matches too.
        if(stack.is(ModPortals.DIFFERENT_TURRET_ITEM)||stack.is(ModPortals.TURRET_WIFE_ITEM)||name==null) return "";
        if(name.getString().equalsIgnoreCase("Dinnerbone")) return "turret_ice";
        return name.getString().equalsIgnoreCase("grum") ? "turret_grum" : "";
    }

    public static void register(){
        for(Item item:List.of(ModPortals.TURRET_WIFE_ITEM,ModPortals.TURRET_ITEM,ModPortals.DEFECTIVE_TURRET_ITEM,ModPortals.DIFFERENT_TURRET_ITEM)){
            ResourceItemMeshes.registerMaterials(item,stack->{
                boolean realistic=ClientSettings.get().turretModel==ClientSettings.PortalGunModel.REALISTIC;
                // Checked in order: the wife item, with a suffix when realistic; then in realistic
                // mode the defective or plain realistic model, ignoring names; otherwise
                // different, the grum name, defective, plain.
                String model=stack.is(ModPortals.TURRET_WIFE_ITEM)?"turret_wife"+(realistic?"_realistic":""):
                        realistic?stack.is(ModPortals.DEFECTIVE_TURRET_ITEM)?"defective_turret_realistic":"turret_realistic":
                        stack.is(ModPortals.DIFFERENT_TURRET_ITEM)?"different_turret":
                        namedSkin(stack).equals("turret_grum")?"turret_grum":
                        stack.is(ModPortals.DEFECTIVE_TURRET_ITEM)?"defective_turret":"turret";
                return GameVersion.id("justify_portal_gun","models/item/"+model+".json");
            },(stack,channel)->{
                // The eye channel turns black (0) when TurretDisabled is set.
                if(channel.equals("eye")&&GameVersion.itemData(stack).getBooleanOr("TurretDisabled",false)) return 0;
                // Only the frame and voxel_shell channels of the ice skin are tinted; everything
                // else stays white.
                return !channel.equals("frame")&&!channel.equals("voxel_shell")||!namedSkin(stack).equals("turret_ice")?0xFFFFFF:0x75D5FF;
            },(stack,texture)->{
                String skin=namedSkin(stack);
                String path=texture.getPath();
                if(skin.isEmpty()) return texture;
                // A named skin swaps only the realistic casing texture; other paths pass through
                // unchanged.
                if(path.endsWith("realistic/turret_casing.png")) return GameVersion.id("justify_portal_gun","textures/entity/realistic/"+skin+".png");
                return texture;
            });
        }
    }

    private TurretAppearance(){}
}
