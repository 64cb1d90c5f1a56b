// Stand-in for Fabric API's access to the screen bound to a menu type.
package net.fabricmc.fabric.mixin.screenhandler.client;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MenuScreens.class)
public interface MenuScreensAccess {
    @Invoker("getConstructor")
    static MenuScreens.ScreenConstructor<?, ?> fabric$getConstructor(MenuType<?> type) {
        throw new AssertionError();
    }
}
