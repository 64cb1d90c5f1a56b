package net.draviria.justifylasers.client.screen;

import java.util.List;

import net.draviria.justifylasers.client.render.GuiColors;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Lasers addon's tablet, read from the inventory slot holding it: it pages through the tablet
 * guide. While it is open only the hand holding the tablet is drawn. This program opens none.
 */
public class TabletScreen extends Screen {
    /** What the tablet was opened from: the inventory slot of the tablet (40 is the off hand). */
    public record Menu(int tabletSlot) {}

    private static final int LINES = 16;
    private final Menu menu;
    private int page;

    public TabletScreen(Menu menu) {
        super(Component.translatable("gui.justifylasers.tablet"));
        this.menu = menu;
    }

    public Menu getMenu() {
        return menu;
    }

    private List<FormattedCharSequence> lines() {
        return TabletGuide.lines(font, Math.max(40, Math.min(320, width - 40)));
    }

    @Override
    protected void init() {
        int bottom = height / 2 + LINES * 5 + 24;
        addRenderableWidget(new TechTextButton(width / 2 - 100, bottom, 40, 20, () -> Component.literal("<"),
                () -> false, () -> page > 0, () -> page--));
        addRenderableWidget(new TechTextButton(width / 2 + 60, bottom, 40, 20, () -> Component.literal(">"),
                () -> false, () -> (page + 1) * LINES < lines().size(), () -> page++));
        addRenderableWidget(new TechTextButton(width / 2 - 45, bottom, 90, 20, () -> Component.translatable("gui.done"),
                () -> false, () -> true, this::onClose));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int width = Math.max(40, Math.min(320, this.width - 40)), left = (this.width - width) / 2, top = height / 2 - LINES * 5 - 16;
        PoweredLaserEmitterScreen.panel(graphics, left - 10, top - 10, width + 20, LINES * 10 + 64, false);
        graphics.centeredText(font, title, this.width / 2, top, 0xFFD6EDF4);
        List<FormattedCharSequence> lines = lines();
        for (int i = page * LINES; i < Math.min(lines.size(), (page + 1) * LINES); i++)
            graphics.text(font, lines.get(i), left, top + 16 + (i % LINES) * 10, GuiColors.text(0xA5C9D6));
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
