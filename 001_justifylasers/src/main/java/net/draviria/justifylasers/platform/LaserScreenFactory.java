/*
 * Menu provider for screens tied to a block. Implementers report the screen's block position and
 * write extra opening data for the player. MenuFactory builds a menu from a container id, the
 * player inventory and that position.
 */
package net.draviria.justifylasers.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface LaserScreenFactory extends MenuProvider {
    @FunctionalInterface
    public interface MenuFactory<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory playerInventory, BlockPos pos);
    }

    BlockPos screenPosition();

    void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf);
}
