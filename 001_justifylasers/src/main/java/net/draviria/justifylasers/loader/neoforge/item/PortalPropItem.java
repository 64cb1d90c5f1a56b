/*
 * An item that places a physical prop entity, which is a turret variant, radio, frankenturret or
 * personality core, chosen by the kind given at construction. create builds and names the entity.
 * useOn places it against the clicked face, rejects spots that collide, and spawns it on the
 * server, using up one item outside creative mode.
 */
package net.draviria.justifylasers.loader.neoforge.item;

import net.draviria.justifylasers.loader.neoforge.entity.FrankenturretEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.RadioEntity;
import net.draviria.justifylasers.loader.neoforge.entity.TurretEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class PortalPropItem extends Item {
    private final Kind kind;
    public enum Kind { TURRET, TURRET_WIFE, DEFECTIVE_TURRET, DIFFERENT_TURRET, RADIO, FRANKENTURRET, WHEATLEY }

    public PortalPropItem(Properties settings, Kind kind) {
        super(settings);
        this.kind = kind;
    }

    /**
     * Radio and turret entities get state back from the stack through restoreItem, and a custom
     * stack name is copied to the entity of every kind.
     */
    public PhysicalCubeEntity create(Level world, ItemStack stack) {
        PhysicalCubeEntity entity;
        if (kind == Kind.WHEATLEY) {
            entity = new PersonalityCoreEntity(ModPortals.WHEATLEY, world);
        } else if (kind == Kind.FRANKENTURRET) {
            entity = new FrankenturretEntity(ModPortals.FRANKENTURRET, world);
        } else if (kind == Kind.RADIO) {
            RadioEntity radio = new RadioEntity(ModPortals.RADIO, world);
            radio.restoreItem(stack);
            entity = radio;
        } else {
            TurretEntity turret = new TurretEntity(ModPortals.TURRET, world);
            turret.defective(kind == Kind.DEFECTIVE_TURRET);
            turret.different(kind == Kind.DIFFERENT_TURRET);
            turret.wife(kind == Kind.TURRET_WIFE);
            turret.restoreItem(stack);
            entity = turret;
        }
        Component name = GameVersion.customName(stack);
        if (name != null) entity.setCustomName(name);
        return entity;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        Level world = context.getLevel();
        if (player == null || player.isSpectator()) return InteractionResult.FAIL;
        PhysicalCubeEntity entity = create(world, context.getItemInHand());
        // Adding 180 degrees turns the prop to face the player who places it.
        entity.orient(player.getYRot() + 180.0F, 0.0F);
        Vec3 click = context.getClickLocation();
        Vec3 size = entity.physicalHalfSize();
        // On a side face the prop is pushed out by its larger horizontal half-size plus 0.01. For
        // example, half-sizes of 0.5 and 0.3 move it 0.51 away from the wall.
        if (context.getClickedFace().getAxis().isHorizontal()) click = click.add(Vec3.atLowerCornerOf(context.getClickedFace().getUnitVec3i()).scale(Math.max(size.x, size.z) + 0.01D));
        // On a bottom face it is lowered by its full height plus 0.01, so a half-height of 0.5
        // drops it by 1.01.
        if (context.getClickedFace() == Direction.DOWN) click = click.add(0.0, -size.y * 2.0 - 0.01, 0.0);
        // The extra 0.001 lifts it just off the clicked surface before the collision check.
        entity.setPos(click.add(0.0, 0.001, 0.0));
        if (!world.noCollision(entity, entity.getBoundingBox())) return InteractionResult.FAIL;
        // Both sides reject blocked spots, but only the server adds the entity and shrinks the
        // stack.
        if (!world.isClientSide()) {
            if (!world.addFreshEntity(entity)) return InteractionResult.FAIL;
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        return world.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }
}
