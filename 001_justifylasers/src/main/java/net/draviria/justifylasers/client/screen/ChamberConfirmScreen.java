/*
 * Wraps a vanilla ConfirmScreen in the chamber screen style. The delegate is laid out at this
 * screen's size, and its buttons are copied into a row of styled buttons that forward presses to
 * the originals. Its narration text is drawn as the prompt, and ticks and closing are passed on,
 * so the delegate's own callbacks decide what happens next.
 */
package net.draviria.justifylasers.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;

public final class ChamberConfirmScreen extends ChamberScreen {
    private final ConfirmScreen delegate;

    public ChamberConfirmScreen(ConfirmScreen delegate) {
        super(null, delegate.getTitle());
        this.delegate = delegate;
    }

    @Override protected void build() {
        // The delegate must be initialised first, because its buttons are read from its children
        // right after.
        delegate.init(width, height);
        List<Button> buttons = delegate.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
        // Splits the 740-pixel row evenly among the delegate's buttons, and Math.max avoids
        // dividing by zero when none is found; for example, two buttons get 370 pixels each, drawn
        // 362 wide with an 8-pixel gap.
        int buttonWidth = 740 / Math.max(1, buttons.size());
        for (int i = 0; i < buttons.size(); i++) {
            Button original = buttons.get(i);
            // 257 is the Enter key
            button(110 + i * buttonWidth, 427, buttonWidth - 8, 29, original.getMessage(), 18, () -> false,
                    () -> original.active, () -> original.onPress(new net.minecraft.client.input.KeyEvent(257, 0, 0)));
        }
    }

    @Override public void tick() { delegate.tick(); }
    // 256 is the Escape key
    @Override public void onClose() { delegate.keyPressed(new net.minecraft.client.input.KeyEvent(256, 0, 0)); }

    @Override protected void paint(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        header(graphics, "main.title");
        paragraph(graphics, Component.literal(delegate.getNarrationMessage().getString().replace("?. ", "? ")), 116, 180, 720, 20,
                0xFFD0D3D9);
        back(graphics);
    }
}
