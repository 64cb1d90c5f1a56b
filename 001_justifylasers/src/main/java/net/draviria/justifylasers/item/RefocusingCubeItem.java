package net.draviria.justifylasers.item;

import net.draviria.justifylasers.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.laser.LaserBeamNetwork;
import net.draviria.justifylasers.laser.LaserColor;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModEntities;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/** Places a refocusing cube, in the colour stored on the stack. */
public final class RefocusingCubeItem extends Item {
    public RefocusingCubeItem(final Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        if (ModEntities.REFOCUSING_CUBE == null) return InteractionResult.FAIL;
        final RefocusingCubeEntity cube = new RefocusingCubeEntity(ModEntities.REFOCUSING_CUBE, context.getLevel());
        colour(cube, context.getItemInHand());
        return CompanionCubeItem.place(context, cube);
    }

    /**
     * A cube takes its colour from the last beam it received, so the stack's colour is fed in as
     * a beam and the input cleared again, as DropperSpawnFactory does.
     */
    static void colour(final RefocusingCubeEntity cube, final ItemStack stack) {
        cube.setBeamInput(new LaserBeamNetwork.CubeInput(LaserColor.byIndex(GameVersion.cubeColor(stack)), true));
        cube.setBeamInput(null);
    }
}
