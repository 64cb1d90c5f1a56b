package net.draviria.justifylasers.client.screen;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.draviria.justifylasers.client.render.GuiColors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A settings-screen button whose label, selection and availability are read again every frame, so
 * it follows the menu's synced values without a rebuild.
 */
public class TechTextButton extends Button {
    private final Supplier<Component> label;
    private final BooleanSupplier selected;
    private final BooleanSupplier available;

    public TechTextButton(int x, int y, int width, int height, Supplier<Component> label, BooleanSupplier selected,
                          BooleanSupplier available, Runnable action) {
        super(x, y, width, height, label.get(), button -> action.run(), DEFAULT_NARRATION);
        this.label = label;
        this.selected = selected;
        this.available = available;
    }

    /** An unavailable button takes no clicks or keys, whether or not it has been drawn since. */
    @Override
    public boolean isActive() {
        return super.isActive() && available.getAsBoolean();
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        setMessage(label.get());
        active = available.getAsBoolean();
        TechGui.button(graphics, getX(), getY(), width, height,
                TechGui.State.of(active, false, isHovered(), isFocused(), selected.getAsBoolean()), false);
        graphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2,
                GuiColors.text(active ? 0xE7F4FC : 0x6D8A98));
    }
}
