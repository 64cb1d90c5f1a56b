package net.draviria.justifylasers.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.client.ConfiguratorControls;
import net.draviria.justifylasers.item.LaserConfiguratorItem;
import net.draviria.justifylasers.network.ConfiguratorModePacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * The configurator's mode wheel, open while the selection key is held: the modes sit in a ring,
 * mode 0 on top and clockwise on. Clicking a mode, or letting go of the key over one, selects it
 * for the configurator in the given hand; letting go elsewhere just closes the wheel.
 */
public final class ConfiguratorRadialScreen extends Screen {
    private static final int RADIUS = 80;
    private final InteractionHand hand;
    private final List<TechTextButton> modes = new ArrayList<>();

    public ConfiguratorRadialScreen(InteractionHand hand) {
        super(Component.translatable("gui.justifylasers.configurator"));
        this.hand = hand;
    }

    @Override
    protected void init() {
        modes.clear();
        for (int i = 0; i < LaserConfiguratorItem.MODES; i++) {
            int mode = i;
            double angle = -Math.PI / 2 + i * 2 * Math.PI / LaserConfiguratorItem.MODES;
            int x = width / 2 + (int) Math.round(Math.cos(angle) * RADIUS) - 45;
            int y = height / 2 + (int) Math.round(Math.sin(angle) * RADIUS) - 11;
            modes.add(addRenderableWidget(new TechTextButton(x, y, 90, 22,
                    () -> Component.translatable(LaserConfiguratorItem.modeKey(minecraft.player.getItemInHand(hand), mode)),
                    () -> LaserConfiguratorItem.mode(minecraft.player.getItemInHand(hand)) == mode, () -> true,
                    () -> choose(mode))));
        }
    }

    @Override
    public void tick() {
        if (ConfiguratorControls.selectionHeld(minecraft)) return;
        for (int mode = 0; mode < modes.size(); mode++) {
            if (modes.get(mode).isHovered()) {
                choose(mode);
                return;
            }
        }
        onClose();
    }

    /** Asks the server to switch the configurator still in that hand, naming its slot, and closes. */
    private void choose(int mode) {
        Player player = minecraft.player;
        if (player != null && LaserConfiguratorItem.isConfigurator(player.getItemInHand(hand))) {
            int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : Inventory.SLOT_OFFHAND;
            ClientPlatform.sendConfiguratorMode(new ConfiguratorModePacket(hand, slot, mode));
        }
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0x60050810);
        graphics.centeredText(font, title, width / 2, height / 2 - 4, 0xFFD6EDF4);
    }
}
