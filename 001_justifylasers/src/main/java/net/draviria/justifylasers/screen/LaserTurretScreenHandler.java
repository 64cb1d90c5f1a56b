package net.draviria.justifylasers.screen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Menu of a Lasers-addon turret. That addon is not part of this program, so no such menu is
 * registered or opened, and its filter edits are refused.
 */
public final class LaserTurretScreenHandler extends PortalAuthoringScreenHandler {
    public LaserTurretScreenHandler(int id, Inventory inventory, BlockPos pos) {
        super(null, id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    protected boolean canConfigure(Player player) {
        return false;
    }

    public boolean toggleExcludedPlayer(Player player, String name) {
        return false;
    }

    public boolean editEntityFilter(Player player, String argument, boolean add) {
        return false;
    }
}
