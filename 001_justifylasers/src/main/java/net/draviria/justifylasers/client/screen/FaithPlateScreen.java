/*
 * Client screen for a faith plate container, where buttons, text fields and sliders send
 * LaserSettingsPacket messages made of the container id, a setting id and a string argument.
 * Everything displayed is read back from the menu's values, not from local state. Each of the five
 * numeric settings has a text field, a slider and −/+ buttons that share one index k and write
 * setting id IDS[k]. Typing an in-range number sends it at once. On init and on every container
 * tick, refresh rewrites the unfocused fields from menu values.
 */
package net.draviria.justifylasers.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.FaithPlateScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

public final class FaithPlateScreen extends AbstractContainerScreen<FaithPlateScreenHandler>
{
    /**
     * Indexed 0–4 like IDS, minimum and maximum.
     */
    private final EditBox[] fields = new EditBox[5];
    /**
     * True only while refresh calls setValue, so that the responders ignore those programmatic
     * edits instead of sending them back as packets.
     */
    private boolean updating;
    /**
     * Widget index to setting id; by the label layout, indices 0–2 are the X/Y/Z offset, 3 is
     * minimum flight and 4 is cooldown.
     */
    private static final int[] IDS = {5, 6, 7, 2, 3};

    public FaithPlateScreen(final FaithPlateScreenHandler handler, final Inventory inventory, final Component title)
    {
        super(handler, inventory, title, 374, 240);
    }

    private Component translate(final String key, final Object... args)
    {
        return Component.translatable("gui.justify_portal_gun.faith." + key, args);
    }

    private void send(final int id, final String arg)
    {
        ClientPlatform.sendSettings(new LaserSettingsPacket(this.menu.containerId, id, arg));
    }

    /**
     * Positions are relative to the panel origin, and every such button is 22 pixels high.
     */
    private void button(final int left, final int top, final int width, final Supplier<Component> text,
        final Runnable action)
    {
        this.addRenderableWidget(new TechTextButton(this.leftPos + left, this.topPos + top, width, 22, text, () -> false,
            () -> true, action));
    }

    @Override
    protected void init()
    {
        super.init();
        // Toggle buttons send an empty argument, and their label supplier reads the menu value, so
        // the text follows the synced state.
        this.button(12, 35, 160, () -> Component.translatable("gui.justify_portal_gun.dropper." + (this.menu.value(0) != 0 ? "enabled" : "disabled")), () -> this.send(0, ""));
        this.button(184, 35, 178, () -> Component.translatable("gui.justify_portal_gun.dropper.redstone." + this.menu.value(1)), () -> this.send(1, ""));
        this.button(12, 62, 170, () -> this.translate("filter." + this.menu.value(4)), () -> this.send(4, ""));
        this.button(192, 62, 170, () -> this.translate("precision." + (this.menu.value(11) != 0 ? "on" : "off")), () -> this.send(8, ""));
        for (int k = 0; k < 5; k++)
        {
            final int i = k;
            // The first three controls share a row at 119-pixel spacing and the last two share a
            // lower row at 180; for k=4, left = 12 + 1*180 = 192 and top = 160.
            int left = k < 3 ? 12 + k * 119 : 12 + (k - 3) * 180;
            int top = k < 3 ? 104 : 160;
            EditBox f = new EditBox(this.font, this.leftPos + left + (k < 3 ? 34 : 26), this.topPos + top + 5,
                k < 3 ? 51 : 116, 14, this.translate("value"));
            this.fields[k] = f;
            // Five characters fit the widest allowed value, "-1024".
            f.setMaxLength(5);
            f.setBordered(false);
            f.setResponder(s ->
            {
                if (this.updating)
                {
                    return;
                }
                try
                {
                    // Empty or partial input such as "-" throws NumberFormatException, which is an
                    // IllegalArgumentException, so it turns red and nothing is sent.
                    int v = Integer.parseInt(s);
                    int min = this.minimum(i);
                    int max = this.maximum(i);
                    // Out-of-range text, such as 1100 in an offset field, is coloured red and not
                    // sent.
                    boolean ok = v >= min && v <= max;
                    f.setTextColor(ok ? 0xffd6edf4 : 0xffff6268);
                    if (ok)
                    {
                        this.send(IDS[i], Integer.toString(v));
                    }
                }
                catch (IllegalArgumentException e)
                {
                    f.setTextColor(0xffff6268);
                }
            });
            this.addRenderableWidget(f);
            int sliderWidth = k < 3 ? 111 : 170;
            // The slider's range matches the field's, and it reads its position from the menu
            // through the same IDS entry.
            this.addRenderableWidget(new TechSlider(this.leftPos + left, this.topPos + top + 26, sliderWidth, 14,
                this.minimum(k), this.maximum(k), 1, false, () -> this.menu.value(IDS[i]),
                v -> this.send(IDS[i], Integer.toString(v)), () -> true));
            // In the first row the − button sits 13 pixels in, after the axis letter drawn at left
            // + 2.
            this.button(left + (k < 3 ? 13 : 0), top, 18, () -> Component.literal("\u2212"), () -> this.adjust(i, -1));
            // The + button is right-aligned to the slider's width.
            this.button(left + sliderWidth - 20, top, 20, () -> Component.literal("+"), () -> this.adjust(i, 1));
        }
        this.refresh();
        this.button(262, 212, 100, () -> Component.translatable("gui.done"), this::onClose);
    }

    private int minimum(final int index)
    {
        // Offsets span −1024..1024, index 3 spans 10..1200 and index 4 spans 20..600.
        return index < 3 ? -1024 : index == 3 ? 10 : 20;
    }

    private int maximum(final int index)
    {
        return index < 3 ? 1024 : index == 3 ? 1200 : 600;
    }

    /**
     * Steps from the synced value and clamps before sending; with index 4 at 600, +1 gives
     * min(600, 601) = 600.
     */
    private void adjust(final int index, final int delta)
    {
        this.send(IDS[index], Integer.toString(Math.max(this.minimum(index),
            Math.min(this.maximum(index), this.menu.value(IDS[index]) + delta))));
    }

    private void refresh()
    {
        this.updating = true;
        for (int i = 0; i < 5; i++)
        {
            // A focused field is skipped so the per-tick refresh does not overwrite what the user
            // is typing.
            if (!this.fields[i].isFocused())
            {
                this.fields[i].setValue(Integer.toString(this.menu.value(IDS[i])));
                this.fields[i].setTextColor(0xffd6edf4);
            }
        }
        this.updating = false;
    }

    @Override
    protected void containerTick()
    {
        super.containerTick();
        this.refresh();
    }

    @Override
    public boolean keyPressed(final KeyEvent justifyInput)
    {
        int key = justifyInput.key(), scan = justifyInput.scancode(), mod = justifyInput.modifiers();
        for (final EditBox f : this.fields)
        {
            // Escape is never consumed by a field, so it reaches the superclass and can close the
            // screen.
            if (!f.isFocused() || key == GLFW.GLFW_KEY_ESCAPE)
            {
                continue;
            }
            // Enter only unfocuses the field; the value was already sent by the responder while
            // typing.
            if (key == GLFW.GLFW_KEY_ENTER)
            {
                f.setFocused(false);
                return true;
            }
            // The first focused field takes every other key, so inventory shortcuts don't fire
            // while typing.
            f.keyPressed(new KeyEvent(key, scan, mod));
            return true;
        }
        return super.keyPressed(new KeyEvent(key, scan, mod));
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
        final float delta)
    {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        this.extractTooltip(graphics, mouseX, mouseY);
    }

    public void extractBackground(final GuiGraphicsExtractor graphics)
    {
        // Dims the whole screen with a translucent fill before the panel is drawn.
        graphics.fill(0, 0, this.width, this.height, 0x48050810);
    }
    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta)
    {
        this.extractBackground(graphics);
        this.renderBg(graphics, delta, mouseX, mouseY);
    }


    protected void renderBg(final GuiGraphicsExtractor graphics, final float delta, final int mouseX, final int mouseY)
    {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xf0071520);
        PoweredLaserEmitterScreen.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, false);
        graphics.fill(this.leftPos + 8, this.topPos + 26, this.leftPos + 366, this.topPos + 28, 0xff68eff8);
        for (int i = 0; i < 3; i++)
        {
            // These boxes frame the first-row fields, three pixels above their row top of 104; the
            // loop below frames the second row at 157 for its row top of 160.
            PoweredLaserEmitterScreen.panel(graphics, this.leftPos + 12 + i * 119, this.topPos + 101, 111, 24, false);
        }
        for (int i = 0; i < 2; i++)
        {
            PoweredLaserEmitterScreen.panel(graphics, this.leftPos + 12 + i * 180, this.topPos + 157, 170, 24, false);
        }
    }

    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY)
    {
        // Label coordinates are panel-relative; 187 is half of the 374-pixel width.
        graphics.centeredText(this.font, this.title, 187, 11, 0xffd6edf4);
        graphics.text(this.font, this.translate("offset"), 12, 88, 0xffa5c9d6);
        for (int i = 0; i < 3; i++)
        {
            graphics.text(this.font, Component.literal(new String[]{"X", "Y", "Z"}[i]), 14 + i * 119, 110, 0xff68eff8);
        }
        graphics.text(this.font, this.translate("minimum_flight"), 12, 145, 0xffa5c9d6);
        graphics.text(this.font, this.translate("cooldown"), 192, 145, 0xffa5c9d6);
        // The hint is formatted with menu value 10, and the status line picks its translation key
        // from value 8.
        graphics.text(this.font, this.translate("duration_hint", this.menu.value(10)), 12, 202, 0xffa5c9d6);
        graphics.text(this.font, this.translate("status." + this.menu.value(8)), 12, 222, 0xff68eff8);
    }
}
