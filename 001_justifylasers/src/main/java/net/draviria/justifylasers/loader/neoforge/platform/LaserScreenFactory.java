package net.draviria.justifylasers.loader.neoforge.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A {@link MenuProvider} for laser screen blocks that carries the block position to the client. */
public interface LaserScreenFactory extends MenuProvider {
    /** The screen's block position. */
    BlockPos screenPosition();

    /** Appends the screen position as menu opening (extra) data for the client menu handler. */
    void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf);

    /** Constructs a laser screen menu from the common factory arguments. */
    @FunctionalInterface
    interface MenuFactory<T extends AbstractContainerMenu> {
        /**
         * pos is the screen position carried to the client as the menu opening data.
         */
        T create(int id, Inventory inventory, BlockPos pos);
    }
}
