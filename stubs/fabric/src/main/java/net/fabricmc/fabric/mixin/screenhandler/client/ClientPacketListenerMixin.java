// Stand-in for Fabric API's screen handler hook on the client: an extended menu is built from the opening data its packet carries.
package net.fabricmc.fabric.mixin.screenhandler.client;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.fabricmc.fabric.impl.screenhandler.ExtendedOpenScreenPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin {
    /** Opens the screen bound to the type, over the menu that the type's factory builds from the opening data. */
    @Inject(method = "handleOpenScreen", at = @At("HEAD"), cancellable = true)
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fabric$openExtendedScreen(ClientboundOpenScreenPacket packet, CallbackInfo info) {
        if (!(packet instanceof ExtendedOpenScreenPacket extended && packet.getType() instanceof ExtendedScreenHandlerType<?, ?> type)) {
            return;
        }
        info.cancel();
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        MenuScreens.ScreenConstructor constructor = MenuScreensAccess.fabric$getConstructor(type);
        if (constructor == null || player == null) {
            return;
        }
        Object data = extended.read(type, ((ClientPacketListener) (Object) this).getLevel().registryAccess());
        AbstractContainerMenu menu = ((ExtendedScreenHandlerType) type).create(packet.getContainerId(), player.getInventory(), data);
        player.containerMenu = menu;
        minecraft.gui.setScreen(constructor.create(menu, player.getInventory(), packet.getTitle()));
    }
}
