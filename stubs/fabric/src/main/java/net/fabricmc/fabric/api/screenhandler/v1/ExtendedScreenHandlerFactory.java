// Stand-in for Fabric API's net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory: a menu provider with opening data.
package net.fabricmc.fabric.api.screenhandler.v1;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public interface ExtendedScreenHandlerFactory<D> extends MenuProvider {
    /** The data the client's copy of the menu is built from. */
    D getScreenOpeningData(ServerPlayer player);
}
