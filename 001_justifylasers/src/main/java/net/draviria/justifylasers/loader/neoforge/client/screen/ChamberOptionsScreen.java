/*
 * Lists client option categories in a scrolling column of eight tile buttons and opens the
 * matching settings page when one is clicked. build rebuilds the category list from scratch each
 * time, clamps the scroll offset, then adds only the visible rows plus the arrow and back buttons.
 * scroll moves the offset by one row and rebuilds the widgets. The first entry opens the menu
 * options, the last the server settings, and every entry between them carries its index into the
 * key array.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class ChamberOptionsScreen extends ChamberScreen {
    /**
     * tab is -1 for the menu options entry and -2 for server settings. Otherwise it is the
     * position in the key array handed to ClientSettingsScreen, so filtered-out keys leave gaps in
     * the numbering.
     */
    private record Category(Component title, int tab) {}

    private final List<Category> categories = new ArrayList<>();
    private int offset;

    public ChamberOptionsScreen(ChamberScreen parent) {
        super(parent, ChamberClient.text("main.options"));
    }

    @Override
    protected void build() {
        categories.clear();
        categories.add(new Category(ChamberClient.text("options.menu"), -1));
        String[] keys = {"optics", "effects", "audio", "mirrors", "machines", "gpu", "portals", "funnels", "bridges", "gels", "tag", "models", "characters"};
        // Keys 0–4 need lasers, though 0–2 also show with portals alone; keys 6, 7, 9, 10 and 12
        // always need portals. With portals but no lasers only keys 3 and 4 drop out, giving 11
        // keys plus the two fixed entries, 13 in all.
        for (int i = 0; i < keys.length; i++) if ((i >= 5 || JustifyApi.lasers() || JustifyApi.portals() && i < 3) && (!Set.of(6, 7, 9, 10, 12).contains(i) || JustifyApi.portals())) {
            categories.add(new Category(Component.translatable("gui.justifylasers.client." + keys[i]), i));
        }
        categories.add(new Category(ChamberClient.text("options.server"), -2));
        // Clamping here keeps offset valid after the list shrinks. With fewer than eight entries
        // the upper bound goes negative and the outer max resets the offset to 0.
        offset = Math.max(0, Math.min(offset, categories.size() - 8));
        for (int i = offset; i < Math.min(categories.size(), offset + 8); i++) {
            Category category = categories.get(i);
            button(112, 250 + (i - offset) * 26, 310, 26, category.title, 18, () -> false, () -> true,
                    () -> {
                        if (category.tab == -1) page(new ChamberMenuOptionsScreen(this));
                        else if (category.tab == -2) page(new ChamberServerSettingsScreen(this));
                        else page(new ChamberSettingsPage(this, new ClientSettingsScreen(this, category.tab)));
                    }).tile();
        }
        button(432, 250, 31, 27, Component.literal("↑"), 18, () -> false, () -> offset > 0, () -> scroll(1)).tile();
        button(432, 429, 31, 27, Component.literal("↓"), 18, () -> false, () -> offset + 8 < categories.size(), () -> scroll(-1)).tile();
        button(112, 478, 108, 24, ChamberClient.text("back"), 17, () -> false, () -> true, this::onClose).tile();
    }

    @Override
    protected boolean scroll(double amount) {
        // A positive amount scrolls up one row and anything else scrolls down one, whatever its
        // size; the up arrow passes 1 and the down arrow -1. Widgets are rebuilt only when the
        // offset really changes, and true is returned in every case.
        int next = Math.max(0, Math.min(categories.size() - 8, offset + (amount > 0 ? -1 : 1)));
        if (next != offset) {
            offset = next;
            clearWidgets();
            build();
        }
        return true;
    }

    static void panel(GuiGraphicsExtractor c, int x, int y, int w, int h) {
        c.fill(x, y, x + w, y + h, 0xFFD5D6D7);
        for (int i = 56; i < w; i += 56) c.fill(x + i, y, x + i + 1, y + h, 0x17606A70);
        for (int i = 56; i < h; i += 56) c.fill(x, y + i, x + w, y + i + 1, 0x17606A70);
        c.fillGradient(x, y, x + w, y + 12, 0x42626A6C, 0x626A6C);
        c.fillGradient(x, y + h - 14, x + w, y + h, 0x626A6C, 0x53626A6C);
        // Eight one-pixel columns on each side fade from alpha 40 at the edge down to 5, with the
        // alpha shifted into the top byte of the colour.
        for (int i = 0; i < 8; i++) {
            int a = (8 - i) * 5;
            c.fill(x + i, y, x + i + 1, y + h, a << 24 | 0x455258);
            c.fill(x + w - i - 1, y, x + w - i, y + h, a << 24 | 0x455258);
        }
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float d) {
        ChamberMainScreen.brand(c);
        panel(c, 112, 177, 224, 73); panel(c, 112, 250, 354, 212); panel(c, 112, 478, 108, 24);
        label(c, title.getString().toUpperCase(Locale.ROOT), 124, 195, 30, 0xFF050709, 206);
        // Shows the visible range, e.g. offset 2 with 13 entries reads "3–10" above "/ 13".
        label(c, offset + 1 + "–" + Math.min(offset + 8, categories.size()), 437, 291, 11, 0xFF4C5154, 25);
        label(c, "/ " + categories.size(), 437, 305, 11, 0xFF4C5154, 25);
    }
}
