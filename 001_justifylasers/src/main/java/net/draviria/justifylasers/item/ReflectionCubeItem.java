/*
 * Places a reflection cube when the item is used on a block. The entity is built, coloured from
 * the stack by RefocusingCubeItem's colour step, then placed by the shared cube placement, which
 * names it and rejects missing or spectator players.
 */
package net.draviria.justifylasers.item;

import net.draviria.justifylasers.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** Places a reflection cube, in the colour stored on the stack. */
public final class ReflectionCubeItem extends Item {
    public ReflectionCubeItem(final Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        if (ModPortals.REFLECTION_CUBE == null) return InteractionResult.FAIL;
        final ReflectionCubeEntity cube = new ReflectionCubeEntity(ModPortals.REFLECTION_CUBE, context.getLevel());
        // ReflectionCubeEntity is a refocusing cube, so it takes its colour from a beam that is
        // fed in and then cleared.
        RefocusingCubeItem.colour(cube, context.getItemInHand());
        return CompanionCubeItem.place(context, cube);
    }
}
