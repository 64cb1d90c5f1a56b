/*
 * Lists settings categories as a scrolling column of eight tiles and opens the matching settings
 * page when one is pressed. build recreates the list each time: a menu entry first, then the
 * client categories allowed by the JustifyApi feature checks, then a server entry last. Each
 * Category keeps the tab that decides which screen opens. offset is the index of the first visible
 * category, clamped so the window never runs past the list. scroll moves offset by one and
 * rebuilds, and panel is the static light-panel helper also used by the menu options screen.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ChamberOptionsScreen extends ChamberScreen {
    /**
     * A tab of -1 opens the menu options, -2 opens the server settings, and any other value is the
     * index into keys passed to ClientSettingsScreen.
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
        String[] keys = {"optics", "effects", "audio", "mirrors", "machines", "gpu", "portals",
                "funnels", "bridges", "gels", "tag", "models", "characters"};
        // The first test admits indices 0–2 when lasers or portals are enabled, 3 and 4 only with
        // lasers, and 5 and above always. The second test also requires portals for 6, 7, 9, 10
        // and 12. With portals only, every key except mirrors and machines passes; with neither
        // feature, only gpu, bridges and models pass.
        for (int i = 0; i < keys.length; i++)
            if ((i >= 5 || JustifyApi.lasers() || JustifyApi.portals() && i < 3)
                    && (!Set.of(6, 7, 9, 10, 12).contains(i) || JustifyApi.portals()))
                categories.add(new Category(
                        Component.translatable("gui.justifylasers.client." + keys[i]), i));
        categories.add(new Category(ChamberClient.text("options.server"), -2));
        // Clamps the kept offset after the list may have changed. With fewer than eight
        // categories, size - 8 is negative and the outer max holds offset at 0.
        offset = Math.max(0, Math.min(offset, categories.size() - 8));
        for (int i = offset; i < Math.min(categories.size(), offset + 8); i++) {
            Category category = categories.get(i);
            // Rows are positioned by their place in the visible window, 26 pixels apart from y
            // 250.
            button(112, 250 + (i - offset) * 26, 310, 26, category.title, 18, () -> false,
                    () -> true, () -> {
                        if (category.tab == -1) page(new ChamberMenuOptionsScreen(this));
                        else if (category.tab == -2) page(new ChamberServerSettingsScreen(this));
                        else page(new ChamberSettingsPage(this, new ClientSettingsScreen(this,
                                category.tab)));
                    }).tile();
        }
        // The up arrow calls scroll(1), which lowers offset by one; the down arrow calls
        // scroll(-1).
        button(432, 250, 31, 27, Component.literal("\u2191"), 18, () -> false,
                () -> offset > 0, () -> scroll(1)).tile();
        button(432, 429, 31, 27, Component.literal("\u2193"), 18, () -> false,
                () -> offset + 8 < categories.size(), () -> scroll(-1)).tile();
        button(112, 478, 108, 24, ChamberClient.text("back"), 17, () -> false, () -> true,
                this::onClose).tile();
    }

    @Override
    protected boolean scroll(double direction) {
        // A positive direction moves up one row and any other value moves down one row. With 12
        // categories, the result stays between 0 and 4.
        int next = Math.max(0, Math.min(categories.size() - 8,
                offset + (direction > 0 ? -1 : 1)));
        // Rebuilds only when the offset actually changed, but always reports the scroll as
        // handled.
        if (next != offset) { offset = next; clearWidgets(); build(); }
        return true;
    }

    static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFFD5D6D7);
        // Faint grid lines are drawn every 56 pixels across and down the panel.
        for (int i = 56; i < width; i += 56)
            graphics.fill(x + i, y, x + i + 1, y + height, 0x17606A70);
        for (int i = 56; i < height; i += 56)
            graphics.fill(x, y + i, x + width, y + i + 1, 0x17606A70);
        graphics.fillGradient(x, y, x + width, y + 12, 0x42626A6C, 0x00626A6C);
        graphics.fillGradient(x, y + height - 14, x + width, y + height, 0x00626A6C, 0x53626A6C);
        // Eight one-pixel strips on each side fade from alpha 40 at the edge to alpha 5 inward,
        // shading both vertical borders.
        for (int i = 0; i < 8; i++) {
            int alpha = (8 - i) * 5;
            graphics.fill(x + i, y, x + i + 1, y + height, alpha << 24 | 0x455258);
            graphics.fill(x + width - i - 1, y, x + width - i, y + height, alpha << 24 | 0x455258);
        }
    }

    @Override
    protected void paint(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ChamberMainScreen.brand(graphics);
        panel(graphics, 112, 177, 224, 73);
        panel(graphics, 112, 250, 354, 212);
        panel(graphics, 112, 478, 108, 24);
        label(graphics, this.title.getString().toUpperCase(Locale.ROOT), 124, 195, 30,
                0xFF050709, 206);
        // Shows the visible range one-based; for example, offset 4 with 12 categories shows 5–12.
        label(graphics, offset + 1 + "\u2013" + Math.min(offset + 8, categories.size()),
                437, 291, 11, 0xFF4C5154, 25);
        label(graphics, "/ " + categories.size(), 437, 305, 11, 0xFF4C5154, 25);
    }
}
