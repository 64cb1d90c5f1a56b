package net.draviria.justifylasers.client.screen;

import java.util.List;

import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberMenuMedia;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shows a settings screen (a client settings tab, a weapon view or the GPU package offer) as a
 * chamber page. The screen is laid out on the chamber canvas and keeps its own behaviour: its
 * widgets become the page's, it draws its backdrop, and closing the page closes it, so it saves
 * and returns to its own parent.
 */
public final class ChamberSettingsPage extends ChamberScreen {
    private final Screen screen;
    /** The screen's widgets as last taken over; a screen that rebuilds them is taken over again. */
    private List<? extends GuiEventListener> adopted = List.of();

    public ChamberSettingsPage(ChamberScreen parent, Screen screen) {
        super(parent, screen.getTitle());
        this.screen = screen;
    }

    /** The page showing the screen in this page's chain (itself or the settings pages it came from), or null. */
    public ChamberSettingsPage ancestor(Screen screen) {
        for (Screen at = this; at instanceof ChamberSettingsPage page; at = page.parent) {
            if (page.screen == screen) return page;
        }
        return null;
    }

    @Override
    protected void build() {
        // The chamber canvas is 960 × 540.
        screen.init(960, 540);
        adopted = List.of();
        adopt();
    }

    private void adopt() {
        if (adopted.equals(screen.children())) return;
        clearWidgets();
        adopted = List.copyOf(screen.children());
        for (GuiEventListener child : adopted) {
            if (child instanceof AbstractWidget widget) addRenderableWidget(widget);
        }
    }

    @Override
    public void tick() {
        super.tick();
        screen.tick();
        adopt();
    }

    @Override
    public void onClose() {
        if (ChamberClient.busy) return;
        ChamberMenuMedia.sound("back");
        go(screen::onClose);
    }

    @Override
    public void removed() {
        screen.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return screen.isPauseScreen();
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float delta) {
        adopt();
        screen.extractBackground(c, x, y, delta);
        // The GPU offer writes its text over its panel rather than in its backdrop, so the page
        // writes it here, where the offer lays its panel out on the canvas (360 × 218 at 300, 161).
        if (screen instanceof PhysxGpuInstallScreen offer) {
            PoweredLaserEmitterScreen.panel(c, 300, 161, 360, 218, false);
            label(c, screen.getTitle(), 314, 174, 18, 0xFFD6EDF4, 332);
            paragraph(c, offer.chamberDescription(), 314, 200, 332, 13, 0xFFA5C9D6);
            label(c, offer.chamberStatus(), 314, 280, 13, 0xFF68EFF8, 332);
            label(c, Component.translatable("gui.justifylasers.physx_install.never"), 339, 305, 13, 0xFFD6EDF4, 300);
        }
        back(c);
    }
}
