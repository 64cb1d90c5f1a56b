package net.draviria.justifylasers.client.screen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The tablet guide's text wrapped to a width, kept until resources reload, since the font and the
 * language may change with them.
 */
public final class TabletGuide {
    private static final Map<Integer, List<FormattedCharSequence>> LINES = new HashMap<>();

    static List<FormattedCharSequence> lines(Font font, int width) {
        return LINES.computeIfAbsent(width, w -> font.split(Component.translatable("gui.justifylasers.tablet.guide"), w));
    }

    public static void clear() {
        LINES.clear();
    }

    private TabletGuide() {
    }
}
