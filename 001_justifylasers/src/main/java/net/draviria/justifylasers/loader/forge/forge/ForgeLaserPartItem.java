/*
 * Forge variant of the laser part item. It passes its part id to LaserPartItem and registers the
 * shared part client extension from ClientPlatform.
 */
package net.draviria.justifylasers.loader.forge.forge;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.item.LaserPartItem;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class ForgeLaserPartItem extends LaserPartItem {
    public ForgeLaserPartItem(Item.Properties settings, String partId) {
        super(settings, partId);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(ClientPlatform.partItemExtension());
    }
}
