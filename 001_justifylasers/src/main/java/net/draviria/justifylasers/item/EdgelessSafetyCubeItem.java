/*
 * Places an edgeless safety cube when the item is used on a block, by building the entity and
 * passing it to the cube placement that CompanionCubeItem shares.
 */
package net.draviria.justifylasers.item;

import net.draviria.justifylasers.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** Places an edgeless safety cube where used. */
public final class EdgelessSafetyCubeItem extends Item {
    public EdgelessSafetyCubeItem(final Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        // Fails while the entity type is still unregistered.
        if (ModPortals.EDGELESS_SAFETY_CUBE == null) return InteractionResult.FAIL;
        return CompanionCubeItem.place(context, new EdgelessSafetyCubeEntity(ModPortals.EDGELESS_SAFETY_CUBE, context.getLevel()));
    }
}
