/*
 * Forge variant of the refocusing cube item. Unlike the crystal, module and part items, it
 * registers ClientPlatform's cube extension rather than the part one.
 */
package net.draviria.justifylasers.loader.forge.forge;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.item.RefocusingCubeItem;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class ForgeRefocusingCubeItem extends RefocusingCubeItem {
    public ForgeRefocusingCubeItem(Item.Properties settings) {
        super(settings);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(ClientPlatform.cubeItemExtension());
    }
}
