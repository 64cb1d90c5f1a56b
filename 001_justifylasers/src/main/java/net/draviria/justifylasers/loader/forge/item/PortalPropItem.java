/*
 * Spawns a physics prop entity when used on a block. create builds the entity chosen by the item's
 * kind, restores stack data into radios and turrets, and copies any custom name. useOn turns the
 * prop to face the player and moves it out of the clicked face. It then checks for collision and
 * adds the entity only on the server, using up one item unless the player is in creative mode.
 */
package net.draviria.justifylasers.loader.forge.item;

import net.draviria.justifylasers.loader.forge.entity.FrankenturretEntity;
import net.draviria.justifylasers.loader.forge.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.loader.forge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.RadioEntity;
import net.draviria.justifylasers.loader.forge.entity.TurretEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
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
    /**
     * Turret, turret wife, defective turret and different turret all become a TurretEntity; the
     * kind only sets its flags.
     */
    private final Kind kind;

    public enum Kind { TURRET, TURRET_WIFE, DEFECTIVE_TURRET, DIFFERENT_TURRET, RADIO, FRANKENTURRET, WHEATLEY }

    public PortalPropItem(Properties settings, Kind kind) {
        super(settings);
        this.kind = kind;
    }

    public PhysicalCubeEntity create(Level world, ItemStack stack) {
        PhysicalCubeEntity body;
        if (kind == Kind.WHEATLEY) {
            body = new PersonalityCoreEntity(ModPortals.WHEATLEY, world);
        } else if (kind == Kind.FRANKENTURRET) {
            body = new FrankenturretEntity(ModPortals.FRANKENTURRET, world);
        } else if (kind == Kind.RADIO) {
            RadioEntity radio = new RadioEntity(ModPortals.RADIO, world);
            radio.restoreItem(stack);
            body = radio;
        } else {
            TurretEntity turret = new TurretEntity(ModPortals.TURRET, world);
            // Each variant sets exactly one flag, and plain TURRET leaves all three false.
            turret.defective(kind == Kind.DEFECTIVE_TURRET);
            turret.different(kind == Kind.DIFFERENT_TURRET);
            turret.wife(kind == Kind.TURRET_WIFE);
            turret.restoreItem(stack);
            body = turret;
        }
        // A stack without a custom name leaves the entity unnamed.
        Component name = GameVersion.customName(stack);
        if (name != null) {
            body.setCustomName(name);
        }
        return body;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        Level world = context.getLevel();
        if (player == null || player.isSpectator()) {
            return InteractionResult.FAIL;
        }

        // The entity is built on both sides so the collision test below also runs on the client.
        PhysicalCubeEntity body = create(world, context.getItemInHand());
        // Adding 180 degrees to the player's yaw makes the prop face back toward the player.
        body.orient(player.getYRot() + 180F, 0F);

        Vec3 pos = context.getClickLocation();
        Vec3 half = body.physicalHalfSize();
        // On a side face the prop moves out by its larger horizontal half-size plus 0.01. For
        // example, half sizes of 0.4 and 0.3 on an east face move it 0.41 east.
        if (context.getClickedFace().getAxis().isHorizontal()) {
            pos = pos.add(Vec3.atLowerCornerOf(context.getClickedFace().getNormal())
                    .scale(Math.max(half.x, half.z) + 0.01));
        }
        // On a bottom face the prop drops by its full height plus 0.01, so with half.y 0.5 it
        // moves down 1.01 and hangs below the block.
        if (context.getClickedFace() == Direction.DOWN) {
            pos = pos.add(0D, -half.y * 2D - 0.01D, 0D);
        }
        // The small lift keeps the bounding box from starting inside the floor.
        body.setPos(pos.add(0D, 0.001D, 0D));

        // A blocked spot fails without creating anything or using up the item.
        if (!world.noCollision(body, body.getBoundingBox())) {
            return InteractionResult.FAIL;
        }
        if (!world.isClientSide) {
            // If the world refuses the entity, the stack is left untouched.
            if (!world.addFreshEntity(body)) {
                return InteractionResult.FAIL;
            }
            if (!player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(world.isClientSide);
    }
}
