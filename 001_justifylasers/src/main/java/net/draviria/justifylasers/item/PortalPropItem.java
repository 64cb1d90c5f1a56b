/*
 * Turns a block-face click into a placed physical prop entity. useOn rejects a missing or
 * spectating player, create builds the entity for this item's kind and copies the stack's custom
 * name, and place turns the body toward the player, pushes it clear of the clicked face, checks
 * for free space and adds it on the server while spending one item. place is package-visible so
 * other items can put their own bodies through the same positioning.
 */
package net.draviria.justifylasers.item;

import net.draviria.justifylasers.entity.FrankenturretEntity;
import net.draviria.justifylasers.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.entity.RadioEntity;
import net.draviria.justifylasers.entity.TurretEntity;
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

/** Places Portal props at the clicked location. */
public final class PortalPropItem extends Item {
    /**
     * Fixed at construction; it alone decides which entity create builds.
     */
    private final Kind kind;

    public PortalPropItem(final Properties settings, final Kind kind) {
        super(settings);
        this.kind = kind;
    }

    /** Creates a level-owned prop without placing it into the level. */
    public PhysicalCubeEntity create(final Level world, final ItemStack stack) {
        final PhysicalCubeEntity body;
        if (kind == Kind.WHEATLEY) {
            body = new PersonalityCoreEntity(ModPortals.WHEATLEY, world);
        } else if (kind == Kind.FRANKENTURRET) {
            body = new FrankenturretEntity(ModPortals.FRANKENTURRET, world);
        } else if (kind == Kind.RADIO) {
            final RadioEntity radio = new RadioEntity(ModPortals.RADIO, world);
            // Only radios and turrets get the stack through restoreItem; the other bodies take
            // nothing from it but the custom name.
            radio.restoreItem(stack);
            body = radio;
        } else {
            final TurretEntity turret = new TurretEntity(ModPortals.TURRET, world);
            turret.defective(kind == Kind.DEFECTIVE_TURRET);
            turret.different(kind == Kind.DIFFERENT_TURRET);
            turret.wife(kind == Kind.TURRET_WIFE);
            turret.restoreItem(stack);
            body = turret;
        }
        // A null name means the stack has none, so the entity keeps its default.
        final Component name = GameVersion.customName(stack);
        if (name != null) body.setCustomName(name);
        return body;
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final Player player = context.getPlayer();
        // place reads the player without a null check, so this guard must come first; it also
        // means no entity is built for spectators.
        if (player == null || player.isSpectator()) return InteractionResult.FAIL;
        return place(context, create(context.getLevel(), context.getItemInHand()));
    }

    /** Puts the body on the clicked face for the player using the item; the cube items place theirs here too. */
    static InteractionResult place(final UseOnContext context, final PhysicalCubeEntity body) {
        final Player player = context.getPlayer();
        final Level world = context.getLevel();
        // Adding 180° to the player's yaw makes the prop face back toward the player.
        body.orient(player.getYRot() + 180F, 0F);
        Vec3 pos = context.getClickLocation();
        final Vec3 half = body.physicalHalfSize();
        // On a side face the body is pushed outward by its larger horizontal half-extent plus
        // 0.01; with half sizes x 0.3 and z 0.4 on an EAST face it moves 0.41 east, so its box
        // clears the clicked block.
        if (context.getClickedFace().getAxis().isHorizontal())
            pos = pos.add(Vec3.atLowerCornerOf(context.getClickedFace().getUnitVec3i()).scale(Math.max(half.x, half.z) + .01));
        // On the underside the whole height plus 0.01 is subtracted so the top sits just below the
        // face; a half height of 0.5 lowers it by 1.01.
        if (context.getClickedFace() == Direction.DOWN)
            pos = pos.add(0, -half.y * 2 - .01, 0);
        // The 0.001 lift keeps the bottom from touching the floor it stands on, which would fail
        // the collision check below.
        body.setPos(pos.add(0, .001, 0));
        // Checked on both sides, so a blocked spot fails before anything is added or spent.
        if (!world.noCollision(body, body.getBoundingBox())) return InteractionResult.FAIL;
        if (!world.isClientSide()) {
            // Only the server adds the entity and spends the item; creative players keep their
            // stack.
            if (!world.addFreshEntity(body)) return InteractionResult.FAIL;
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        return world.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    public enum Kind {
        TURRET, TURRET_WIFE, DEFECTIVE_TURRET, DIFFERENT_TURRET, RADIO, FRANKENTURRET, WHEATLEY
    }
}
