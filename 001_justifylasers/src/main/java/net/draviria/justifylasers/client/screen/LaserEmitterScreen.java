/*
 * Drives an emitter's settings only through LaserSettingsPacket: each button sends a setting id
 * and an argument string for this container, and the screen changes nothing locally. Labels and
 * the activity bar are read from the menu's values every frame, so they change once the server
 * syncs new values back. keyPressed routes keys to whichever text field has focus. Without that,
 * typing could trigger the screen's own key handling.
 */
package net.draviria.justifylasers.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.LaserEmitterScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Laser emitter screen. Buttons 0 to 3 switch the beam, step the redstone mode, lock and reset; the
 * three fields send the beam's colours (22), a player name it leaves alone (18) and an entity type
 * it leaves alone (20) as typed. Labels are read back from the menu's synced value slots.
 */
public final class LaserEmitterScreen extends AbstractContainerScreen<LaserEmitterScreenHandler> {
    /**
     * Kept as fields so keyPressed can find the focused one; all three are set in init.
     */
    private EditBox spectrum;
    private EditBox player;
    private EditBox type;

    public LaserEmitterScreen(LaserEmitterScreenHandler handler, Inventory inventory, Component title) {
        // Panel is 280 by 236; super.init centres it and sets leftPos and topPos, which every
        // widget position here is relative to.
        super(handler, inventory, title, 280, 236);
    }

    /**
     * The args fill the translation's placeholders, as in the status and list labels.
     */
    private static Component t(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.laser_emitter." + key, args);
    }

    private void send(int id, String argument) {
        // containerId ties the packet to this open menu; the buttons that take no argument send an
        // empty string.
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, argument));
    }

    private void button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, label, () -> false, () -> true, action));
    }

    /** A text field with the button that sends its text as the given setting. */
    private EditBox field(int top, String key, int id) {
        // The box sits 4 pixels inside the 22-high well that extractBackground draws at the same
        // top; the paired button at x 196 sends the text exactly as it stands.
        EditBox field = new EditBox(font, leftPos + 16, topPos + top + 4, 172, 14, t(key));
        // The settings packet takes arguments of up to 256 characters.
        field.setMaxLength(256);
        field.setBordered(false);
        addRenderableWidget(field);
        button(196, top, 72, () -> t(key), () -> send(id, field.getValue()));
        return field;
    }

    @Override
    protected void init() {
        super.init();
        // The label key ends in the menu value, e.g. "enabled.1"; the button only sends id 0, and
        // its text changes when the synced value does.
        button(12, 36, 124, () -> t("enabled." + menu.value(LaserEmitterScreenHandler.ENABLED)), () -> send(0, ""));
        button(144, 36, 124, () -> t("redstone." + menu.value(LaserEmitterScreenHandler.REDSTONE)), () -> send(1, ""));
        button(12, 62, 124, () -> t("locked." + menu.value(LaserEmitterScreenHandler.LOCKED)), () -> send(2, ""));
        button(144, 62, 124, () -> t("reset"), () -> send(3, ""));
        spectrum = field(100, "spectrum", 22);
        player = field(128, "exclude_player", 18);
        type = field(156, "ignore_type", 20);
        button(178, 202, 90, () -> Component.translatable("gui.done"), this::onClose);
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        // The first focused field, checked in the order spectrum, player, type.
        EditBox field = spectrum.isFocused() ? spectrum : player.isFocused() ? player : type.isFocused() ? type : null;
        // Escape (256) still reaches the screen; Enter (257) leaves the field.
        if (field != null && justifyInput.key() != 256) {
            if (justifyInput.key() == 257) {
                field.setFocused(false);
                return true;
            }
            // Every other key goes to the field and is consumed, so letters typed into a field are
            // not taken by the screen.
            field.keyPressed(justifyInput);
            return true;
        }
        // No field has focus, or the key is Escape: the normal handling runs.
        return super.keyPressed(justifyInput);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        extractTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Dims the world behind, then draws the main panel and a recessed well under each field,
        // at the same tops that init gave the boxes.
        graphics.fill(0, 0, width, height, 1208289296);
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        for (int top : new int[]{100, 128, 156}) {
            PoweredLaserEmitterScreen.panel(graphics, leftPos + 12, topPos + top, 180, 22, true);
        }
        // A two-pixel bar under the title whose colour follows ACTIVE.
        graphics.fill(leftPos + 8, topPos + 26, leftPos + 272, topPos + 28,
                menu.value(LaserEmitterScreenHandler.ACTIVE) != 0 ? -9900040 : -11289614);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel; x 140 is half the 280 width, which centres
        // the title.
        graphics.centeredText(font, title, 140, 11, -2691596);
        // The status line names the beam's colour by the COLOR index through the shared
        // laser_color keys.
        graphics.text(font, t(menu.value(LaserEmitterScreenHandler.ACTIVE) != 0 ? "active" : "idle",
                Component.translatable("gui.justify_portal_gun.laser_color." + menu.value(LaserEmitterScreenHandler.COLOR))), 12, 88, -8476746);
        // The COLORS, EXCLUDED and IGNORED values fill the three placeholders of the "lists" line.
        graphics.text(font, t("lists", menu.value(LaserEmitterScreenHandler.COLORS), menu.value(LaserEmitterScreenHandler.EXCLUDED),
                menu.value(LaserEmitterScreenHandler.IGNORED)), 12, 184, -8476746);
    }
}
