package net.draviria.justifylasers.screen;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Base of the chamber authoring menus. They stay open only for permitted players while the menu's
 * own check holds.
 */
public abstract class PortalAuthoringScreenHandler extends AbstractContainerMenu {
    protected PortalAuthoringScreenHandler(MenuType<?> type, int id) {
        super(type, id);
    }

    /**
     * Authoring needs a creative player who may build, the same rule on client and server, so
     * both sides accept or reject the same clicks.
     */
    public static boolean permitted(Player player) {
        return player.getAbilities().instabuild && player.mayBuild();
    }

    /** Whatever the menu itself needs, such as its block entity still being in place. */
    protected abstract boolean canConfigure(Player player);

    @Override
    public boolean stillValid(Player player) {
        return permitted(player) && canConfigure(player);
    }
}
