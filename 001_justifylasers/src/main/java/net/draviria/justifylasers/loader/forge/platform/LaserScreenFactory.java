/*
 * Menu provider contract for laser screens: beyond building the menu, it names the block position
 * the screen belongs to and writes extra opening data into a buffer sent to the player.
 */
package net.draviria.justifylasers.loader.forge.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface LaserScreenFactory extends MenuProvider {
    BlockPos screenPosition();
    void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf);

    @FunctionalInterface
    interface MenuFactory<T extends AbstractContainerMenu> { T create(int id, Inventory inventory, BlockPos pos); }
}
