package net.draviria.justifylasers.screen;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Menu of the Lasers addon's model encoder. LaserSettingsPacket hands it every edit of its open
 * menu, with arguments of up to 8192 characters (encoded designs), before the usual 256 limit.
 */
public abstract class ModelEncoderScreenHandler extends AbstractContainerMenu {
    protected ModelEncoderScreenHandler(MenuType<?> type, int id) {
        super(type, id);
    }

    /** Applies one edit from the client; false when refused. */
    public abstract boolean receive(Player player, int id, String argument);
}
