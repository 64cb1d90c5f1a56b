package net.draviria.justifylasers.item;

import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The configurator tool. Its mode, 0 to 5, is stored on the stack and shared with the portal
 * configurator, which reads it through {@link #mode}.
 */
public class LaserConfiguratorItem extends Item {
    public static final int MODES = 6;

    public LaserConfiguratorItem(Properties settings) {
        super(settings);
    }

    public static boolean isConfigurator(ItemStack stack) {
        return stack.getItem() instanceof LaserConfiguratorItem || stack.getItem() instanceof PortalConfiguratorItem;
    }

    public static int mode(ItemStack stack) {
        return Math.floorMod(GameVersion.itemData(stack).getIntOr("ConfiguratorMode", 0), MODES);
    }

    public static void select(ItemStack stack, int mode) {
        CompoundTag data = GameVersion.itemData(stack);
        data.putInt("ConfiguratorMode", Math.floorMod(mode, MODES));
        GameVersion.setItemData(stack, data);
    }

    /** Stored energy, kept in the stack's custom data as RechargeableItem keeps it. */
    public int readEnergy(ItemStack stack) {
        return GameVersion.itemData(stack).getIntOr("Energy", 0);
    }

    public void writeEnergy(ItemStack stack, int energy) {
        CompoundTag data = GameVersion.itemData(stack);
        data.putInt("Energy", energy);
        GameVersion.setItemData(stack, data);
    }

    /** The mode's name key; the portal configurator's modes have their own names. */
    public static String modeKey(ItemStack stack, int mode) {
        return (stack.getItem() instanceof PortalConfiguratorItem ? "configurator.justify_portal_gun.mode."
                : "configurator.justifylasers.mode.") + Math.floorMod(mode, MODES);
    }
}
