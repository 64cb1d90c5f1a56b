package net.draviria.justifylasers.client;

import java.util.List;

import net.draviria.justifylasers.laser.SaberCombat;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** The saber line of an item tooltip. */
public final class SaberTooltips {
    /** A saber gets one line saying whether it is lit; any other stack gets none. */
    public static void append(ItemStack stack, List<Component> lines) {
        if (SaberCombat.isSaber(stack)) {
            lines.add(Component.translatable(SaberCombat.lit(stack) ? "item.justifylasers.saber.lit" : "item.justifylasers.saber.unlit"));
        }
    }

    private SaberTooltips() {
    }
}
