/*
 * Shows the guide: a scrollable list of topic buttons beside the selected topic's text, split into
 * pages of 10 lines. Any change of topic, scroll position or page calls `refresh`, which clears
 * all widgets and runs `build` again. `build` wraps the topic text anew and recreates every button
 * with its enabled state.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class ChamberHelpScreen extends ChamberScreen {
    private static final String[] TOPICS = {
            "start","create","markers","checkpoints","test","library","share","compat","settings",
            "menu","server","physics","portals","time","gels","mechanisms","transport","npcs","trouble"
    };
    private int selected;
    private int offset;
    private int textPage;
    private List<String> lines = List.of();
    public ChamberHelpScreen(ChamberScreen parent) { super(parent, ChamberClient.text("main.extras")); }

    @Override protected void build() {
        lines = new ArrayList<>();
        // Each paragraph is wrapped word by word to 463 pixels at size 18, followed by a blank
        // line. A single word wider than 463 still gets its own line, because a line breaks only
        // when it already holds text.
        for (String paragraph : ChamberClient.text("guide." + TOPICS[selected] + ".body").getString().split("\\n")) {
            String line = "";
            for (String word : paragraph.split("\\s+")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && textWidth(next, 18) > 463) {
                    lines.add(line);
                    line = word;
                } else {
                    line = next;
                }
            }
            lines.add(line);
            lines.add("");
        }
        // Shows at most 10 of the 19 topics, starting at `offset`.
        for (int i = offset; i < Math.min(offset + 10, TOPICS.length); i++) {
            int index = i;
            button(111, 164 + (i - offset) * 26, 224, 26, ChamberClient.text("guide." + TOPICS[i] + ".title"), 16,
                    () -> selected == index, () -> true, () -> {
                        selected = index;
                        // Picking a topic goes back to its first page of text.
                        textPage = 0;
                        refresh();
                    }).tile();
        }
        button(111, 433, 70, 28, Component.literal("↑"), 19, () -> false, () -> offset > 0, () -> scroll(1)).tile();
        button(190, 433, 70, 28, Component.literal("↓"), 19, () -> false, () -> offset + 10 < TOPICS.length, () -> scroll(-1)).tile();
        button(380, 433, 70, 28, Component.literal("<"), 19, () -> false, () -> textPage > 0, () -> { textPage--; refresh(); }).tile();
        // Next is enabled while lines remain past the current page. With 23 lines, page 1 allows
        // moving on (20 < 23), but page 2 does not (30 < 23 is false).
        button(461, 433, 70, 28, Component.literal(">"), 19, () -> false, () -> (textPage + 1) * 10 < lines.size(), () -> { textPage++; refresh(); }).tile();
        button(634, 433, 198, "back", this::onClose).tile();
    }

    private void refresh() {
        clearWidgets();
        build();
    }

    @Override protected boolean scroll(double amount) {
        // A positive amount scrolls up one topic and a non-positive one scrolls down. The offset
        // is clamped to 0..9, which is 19 topics minus 10 visible.
        offset = Math.max(0, Math.min(TOPICS.length - 10, offset + (amount > 0 ? -1 : 1)));
        refresh();
        return true;
    }

    @Override protected void paint(GuiGraphicsExtractor graphics, int x, int y, float delta) {
        ChamberOptionsScreen.panel(graphics, 100, 85, 753, 395);
        label(graphics, title, 120, 108, 29, 0xFF12171B, 700);
        graphics.fill(351, 159, 352, 423, 0x466B7175);
        label(graphics, ChamberClient.text("guide." + TOPICS[selected] + ".title"), 373, 164, 23, 0xFF171C21, 460);
        for (int i = textPage * 10; i < Math.min(lines.size(), (textPage + 1) * 10); i++) {
            // `i % 10` places each line in its row within the current page, 22 pixels apart.
            label(graphics, lines.get(i), 373, 202 + i % 10 * 22, 18, 0xFF333D44, 463);
        }
        back(graphics);
    }
}
