/*
 * Forge variant of the laser crystal item that gives Forge the shared part client extension from
 * ClientPlatform during client setup.
 */
package net.draviria.justifylasers.loader.forge.forge;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.item.LaserCrystalItem;
import net.draviria.justifylasers.loader.forge.laser.LaserColor;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class ForgeLaserCrystalItem extends LaserCrystalItem {
    public ForgeLaserCrystalItem(Item.Properties settings, LaserColor color) {
        super(settings, color);
    }

    /**
     * The module and part items hand over the same part extension; only the refocusing cube uses a
     * different one.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(ClientPlatform.partItemExtension());
    }
}
