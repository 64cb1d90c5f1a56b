package net.draviria.justifylasers.printing;

import com.google.gson.JsonParser;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Stores a PrintDesign on an item stack, as JSON text in the stack's custom data. */
public final class PrintData {
    private static final String KEY = "PrintDesign";
    /** Longer text is ignored rather than parsed. */
    private static final int MAX_LENGTH = 1 << 20;

    /** The stack's design, or null when it has none or the stored text is not a valid design. */
    public static PrintDesign read(ItemStack stack) {
        String text = GameVersion.itemData(stack).getStringOr(KEY, "");
        if (text.isEmpty() || text.length() > MAX_LENGTH) return null;
        try {
            return PrintDesign.parse(JsonParser.parseString(text).getAsJsonObject());
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /** One printed model item carrying the design; empty when no printed model item is registered. */
    public static ItemStack printed(PrintDesign design) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(JustifyLasers.id("printed_model")));
        if (stack.isEmpty()) return stack;
        CompoundTag data = GameVersion.itemData(stack);
        data.putString(KEY, design.json().toString());
        GameVersion.setItemData(stack, data);
        return stack;
    }

    private PrintData() {
    }
}
