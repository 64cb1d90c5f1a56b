// Stand-in for Fabric API's net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType: a menu type built with opening data.
package net.fabricmc.fabric.api.screenhandler.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The opening data travels with the open-screen packet, written and read with the codec (fabric/mixin/screenhandler). */
public class ExtendedScreenHandlerType<H extends AbstractContainerMenu, D> extends MenuType<H> {
    private final ExtendedFactory<H, D> factory;
    private final StreamCodec<? super RegistryFriendlyByteBuf, D> codec;

    public ExtendedScreenHandlerType(ExtendedFactory<H, D> factory, StreamCodec<? super RegistryFriendlyByteBuf, D> codec) {
        super((containerId, inventory) -> {
            throw new UnsupportedOperationException("an extended menu type is built with its opening data");
        });
        this.factory = factory;
        this.codec = codec;
    }

    public H create(int containerId, Inventory inventory, D data) {
        return factory.create(containerId, inventory, data);
    }

    public StreamCodec<? super RegistryFriendlyByteBuf, D> getPacketCodec() {
        return codec;
    }

    @FunctionalInterface
    public interface ExtendedFactory<H extends AbstractContainerMenu, D> {
        H create(int containerId, Inventory inventory, D data);
    }
}
