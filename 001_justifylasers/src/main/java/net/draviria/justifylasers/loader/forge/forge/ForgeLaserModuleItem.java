/*
 * Forge variant of the laser module item that supplies ClientPlatform's shared part client
 * extension when Forge initializes the item's client side.
 */
package net.draviria.justifylasers.loader.forge.forge;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.energy.LaserModule;
import net.draviria.justifylasers.loader.forge.item.LaserModuleItem;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class ForgeLaserModuleItem extends LaserModuleItem {
    /**
     * The module and rangePerItem are passed straight to LaserModuleItem, which owns their
     * meaning.
     */
    public ForgeLaserModuleItem(Item.Properties settings, LaserModule module, int rangePerItem) {
        super(settings, module, rangePerItem);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(ClientPlatform.partItemExtension());
    }
}
