// Stand-in for Minecraft's net.minecraft.client.gui.Gui: only the members the program calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The client's GUI: the HUD over the level, and the open screen. There is no window, so what it would show is printed
 * on standard output, a line each: every chat and overlay message, and every screen as it opens and closes, by its
 * title.
 */
public class Gui {
    public final Hud hud;
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private final List<Component> chat = new ArrayList<>();
    private Component overlayMessage;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    /** The line shown over the hotbar (kept and printed; the HUD draws nothing). */
    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
        System.out.println("[Overlay] " + text(message));
    }

    public Component overlayMessage() {
        return overlayMessage;
    }

    /** The chat's lines, oldest first. */
    public List<Component> chat() {
        return chat;
    }

    /** A new line at the bottom of the chat, printed. */
    public void addChatMessage(Component message) {
        chat.add(message);
        System.out.println("[Chat] " + text(message));
    }

    public Screen screen() {
        return screen;
    }

    /**
     * Closes the open screen (removed) and shows the next one, sized to the window; with no level, closing every
     * screen shows the title screen. Each screen that closes or opens is printed with its title.
     */
    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
            System.out.println("[Screen] closed " + text(screen.getTitle()));
        }
        if (next == null && minecraft.level == null) next = new TitleScreen();
        screen = next;
        if (next != null) {
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
            System.out.println("[Screen] opened " + text(next.getTitle()));
        }
    }

    /** A message's text as printed: with no language file shipped, translations show their keys and arguments. */
    private static String text(Component message) {
        return message instanceof MutableComponent component ? component.getPrintedString() : String.valueOf(message);
    }

    /** One frame: the HUD, the open screen's backdrop and widgets, then the toasts. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, DeltaTracker delta) {
        if (minecraft.level != null) hud.extractRenderState(graphics, delta);
        if (screen != null) {
            float partialTick = delta.getGameTimeDeltaPartialTick(false);
            screen.extractBackground(graphics, mouseX, mouseY, partialTick);
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        toastManager.extractRenderState(graphics);
    }
}
