/*
 * Options hub that lists categories eight at a time. Menu settings come first as tab -1, then
 * client setting tabs filtered by the features JustifyApi reports, then server settings last as
 * tab -2. build rebuilds the list and clamps offset each time; scroll moves offset by one and
 * rebuilds. A client tab opens ClientSettingsScreen with its key index, wrapped in
 * ChamberSettingsPage.
 */
package net.draviria.justifylasers.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class ChamberOptionsScreen extends ChamberScreen {
    /**
     * tab is the index into keys, or -1 for menu settings and -2 for server settings.
     */
    private record Category(Component title, int tab) {
    }

    private final List<Category> categories = new ArrayList<>();
    private int offset;

    public ChamberOptionsScreen(final ChamberScreen parent) {
        super(parent, ChamberClient.text("main.options"));
    }

    @Override
    protected void build() {
        categories.clear();
        categories.add(new Category(ChamberClient.text("options.menu"), -1));
        String[] keys = {"optics", "effects", "audio", "mirrors", "machines", "gpu", "portals", "funnels", "bridges",
            "gels", "tag", "models", "characters"};
        // Indices 0–4 need lasers, except that 0–2 also appear with portals alone. Indices 6, 7,
        // 9, 10 and 12 additionally need portals. With lasers only, 0–5, 8 and 11 show; with
        // portals only, 0–2 and 5–12 show.
        for (int i = 0; i < keys.length; i++)
            if ((i >= 5 || JustifyApi.lasers() || JustifyApi.portals() && i < 3) &&
                (!Set.of(6, 7, 9, 10, 12).contains(i) || JustifyApi.portals()))
                categories.add(new Category(Component.translatable("gui.justifylasers.client." + keys[i]), i));
        categories.add(new Category(ChamberClient.text("options.server"), -2));
        // With fewer than eight categories, size-8 is negative, so offset clamps to 0.
        offset = Math.max(0, Math.min(offset, categories.size() - 8));
        for (int i = offset; i < Math.min(categories.size(), offset + 8); i++) {
            Category category = categories.get(i);
            button(112, 250 + (i - offset) * 26, 310, 26, category.title, 18, () -> false, () -> true, () -> {
                if (category.tab == -1) page(new ChamberMenuOptionsScreen(this));
                else if (category.tab == -2) page(new ChamberServerSettingsScreen(this));
                else page(new ChamberSettingsPage(this, new ClientSettingsScreen(this, category.tab)));
            }).tile();
        }
        // The up arrow passes a positive amount, which moves the list back by one.
        button(432, 250, 31, 27, Component.literal("↑"), 18, () -> false, () -> offset > 0, () -> scroll(1)).tile();
        button(432, 429, 31, 27, Component.literal("↓"), 18, () -> false, () -> offset + 8 < categories.size(),
            () -> scroll(-1)).tile();
        button(112, 478, 108, 24, ChamberClient.text("back"), 17, () -> false, () -> true, this::onClose).tile();
    }

    @Override
    protected boolean scroll(final double amount) {
        // Any positive amount moves up one and anything else, including zero, moves down one. The
        // result is clamped, and true is returned even when nothing moved.
        int next = Math.max(0, Math.min(categories.size() - 8, offset + (amount > 0 ? -1 : 1)));
        if (next != offset) {
            offset = next;
            clearWidgets();
            build();
        }
        return true;
    }

    /**
     * Draws a light panel with faint grid lines every 56 pixels, shading at the top and bottom,
     * and 8-pixel side bands whose alpha fades from 40 at the edge (i=0) to 5 (i=7).
     */
    static void panel(final GuiGraphicsExtractor c, final int x, final int y, final int w, final int h) {
        c.fill(x, y, x + w, y + h, 0xffd5d6d7);
        for (int i = 56; i < w; i += 56) c.fill(x + i, y, x + i + 1, y + h, 0x17606a70); // accent
        for (int i = 56; i < h; i += 56) c.fill(x, y + i, x + w, y + i + 1, 0x17606a70); // accent
        c.fillGradient(x, y, x + w, y + 12, 0x42626a6c, 0x00626a6c);
        c.fillGradient(x, y + h - 14, x + w, y + h, 0x00626a6c, 0x53626a6c);
        for (int i = 0; i < 8; i++) {
            int a = (8 - i) * 5;
            c.fill(x + i, y, x + i + 1, y + h, (a << 24) | 0x455258);
            c.fill(x + w - i - 1, y, x + w - i, y + h, (a << 24) | 0x455258);
        }
    }

    @Override
    protected void paint(final GuiGraphicsExtractor c, final int x, final int y, final float d) {
        ChamberMainScreen.brand(c);
        panel(c, 112, 177, 224, 73);
        panel(c, 112, 250, 354, 212);
        panel(c, 112, 478, 108, 24);
        label(c, title.getString().toUpperCase(Locale.ROOT), 124, 195, 30, 0xff050709, 206);
        // Shows the visible range, for example offset 2 with 12 categories gives "3–10" and "/
        // 12".
        label(c, offset + 1 + "–" + Math.min(offset + 8, categories.size()), 437, 291, 11, 0xff4c5154, 25);
        label(c, "/ " + categories.size(), 437, 305, 11, 0xff4c5154, 25);
    }
}
