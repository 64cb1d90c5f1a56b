/*
 * Chooses how the mod's turret items look when rendered. The register method attaches a model
 * chooser, a tint function and a texture remapper to each of four turret items. All three read the
 * stack's custom name through namedSkin. The model chooser and the tint function also read the
 * client's turret model setting and per-item data.
 */
package net.draviria.justifylasers.client.render;

import java.util.List;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * namedSkin matches names case-insensitively and gives "" for unnamed stacks and for the different
 * and wife turrets. For example, a plain turret named "GRUM" in the non-realistic mode loads
 * models/item/turret_grum.json. The "turret_ice" skin never picks a model; it only tints the frame
 * and voxel_shell parts 0x75D5FF. The eye part gets tint 0 while the TurretDisabled flag is set. A
 * casing texture is swapped only when its path ends in realistic/turret_casing.png.
 */
public final class TurretAppearance{public static String namedSkin(ItemStack stack){Component name=GameVersion.customName(stack);return!stack.is(ModPortals.DIFFERENT_TURRET_ITEM)&&!stack.is(ModPortals.TURRET_WIFE_ITEM)&&name!=null?name.getString().equalsIgnoreCase("Dinnerbone")?"turret_ice":name.getString().equalsIgnoreCase("grum")?"turret_grum":"":"";}public static void register(){for(Item item:List.of(ModPortals.TURRET_WIFE_ITEM,ModPortals.TURRET_ITEM,ModPortals.DEFECTIVE_TURRET_ITEM,ModPortals.DIFFERENT_TURRET_ITEM))ResourceItemMeshes.registerMaterials(item,stack->{boolean realistic=ClientSettings.get().turretModel==ClientSettings.PortalGunModel.REALISTIC;String model=stack.is(ModPortals.TURRET_WIFE_ITEM)?"turret_wife"+(realistic?"_realistic":""):realistic?stack.is(ModPortals.DEFECTIVE_TURRET_ITEM)?"defective_turret_realistic":"turret_realistic":stack.is(ModPortals.DIFFERENT_TURRET_ITEM)?"different_turret":namedSkin(stack).equals("turret_grum")?"turret_grum":stack.is(ModPortals.DEFECTIVE_TURRET_ITEM)?"defective_turret":"turret";return GameVersion.id("justify_portal_gun","models/item/"+model+".json");},(stack,name)->name.equals("eye")&&GameVersion.itemData(stack).getBooleanOr("TurretDisabled",false)?0:!name.equals("frame")&&!name.equals("voxel_shell")||!namedSkin(stack).equals("turret_ice")?0xFFFFFF:0x75D5FF,(stack,texture)->{String skin=namedSkin(stack),path=texture.getPath();return skin.isEmpty()?texture:path.endsWith("realistic/turret_casing.png")?GameVersion.id("justify_portal_gun","textures/entity/realistic/"+skin+".png"):texture;});}private TurretAppearance(){}}
