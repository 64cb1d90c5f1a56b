package net.draviria.justifylasers.item;

import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/** Places a companion cube, or a weighted cube when the stack is the weighted cube item. */
public final class CompanionCubeItem extends Item {
    public CompanionCubeItem(final Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        if (ModPortals.COMPANION_CUBE == null) return InteractionResult.FAIL;
        final CompanionCubeEntity cube = new CompanionCubeEntity(ModPortals.COMPANION_CUBE, context.getLevel());
        cube.weighted(context.getItemInHand().is(ModPortals.WEIGHTED_CUBE_ITEM));
        return place(context, cube);
    }

    /** Shared by the cube items: names the cube after the stack and places it as PortalPropItem places props. */
    static InteractionResult place(final UseOnContext context, final PhysicalCubeEntity body) {
        final Player player = context.getPlayer();
        if (player == null || player.isSpectator()) return InteractionResult.FAIL;
        final Component name = GameVersion.customName(context.getItemInHand());
        if (name != null) body.setCustomName(name);
        return PortalPropItem.place(context, body);
    }
}
