package net.draviria.justifylasers.item;

import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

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

    /**
     * Shared by the cube items: puts the cube on the clicked face the way PortalPropItem places
     * props, turned to face the player, and uses up one item unless the player is in creative.
     */
    static InteractionResult place(final UseOnContext context, final PhysicalCubeEntity body) {
        final Player player = context.getPlayer();
        final Level world = context.getLevel();
        if (player == null || player.isSpectator()) return InteractionResult.FAIL;
        final Component name = GameVersion.customName(context.getItemInHand());
        if (name != null) body.setCustomName(name);
        body.orient(player.getYRot() + 180F, 0F);
        Vec3 pos = context.getClickLocation();
        final Vec3 half = body.physicalHalfSize();
        // Side faces push the cube out by its half width, the underside hangs it below the block.
        if (context.getClickedFace().getAxis().isHorizontal())
            pos = pos.add(Vec3.atLowerCornerOf(context.getClickedFace().getUnitVec3i()).scale(Math.max(half.x, half.z) + .01));
        if (context.getClickedFace() == Direction.DOWN)
            pos = pos.add(0, -half.y * 2 - .01, 0);
        body.setPos(pos.add(0, .001, 0));
        if (!world.noCollision(body, body.getBoundingBox())) return InteractionResult.FAIL;
        if (!world.isClientSide()) {
            if (!world.addFreshEntity(body)) return InteractionResult.FAIL;
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        return world.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }
}
