package net.draviria.justifylasers.item;

import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A Lasers-addon seed that grows a crystal in stages; the crystal and stage live in its data. */
public class GrowthSeedItem extends Item {
    /** The seed item once the addon has created it; this program creates none. */
    private static GrowthSeedItem instance;

    public GrowthSeedItem(Properties settings) {
        super(settings);
        instance = this;
    }

    /** A seed of the given crystal at the given stage; empty while no seed item exists. */
    public static ItemStack stack(String crystal, int stage) {
        if (instance == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(instance);
        CompoundTag data = GameVersion.itemData(stack);
        data.putString("Crystal", crystal);
        data.putInt("Stage", stage);
        GameVersion.setItemData(stack, data);
        return stack;
    }
}
