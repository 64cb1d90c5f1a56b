/*
 * Fires gel from a tag gun, either held by a player or mounted on a pedestal. Each path checks the
 * shot is allowed, works out a muzzle point and launch velocity, and passes them to
 * GelNetwork.spawn. Only after a successful spawn does markFired record on the stack that it
 * fired, the game time and which tank was used. Player shots are throttled per player through a
 * weak map of server tick counts, so an entry can be dropped once its player object is no longer
 * referenced.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.portal.PortalLaunch;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tag gun firing: spawns a gel blob from the selected tank and records the
 * shot on the gun stack.
 */
public final class TagGunNetwork {
    // Server tick of each player's last firing attempt; attempts less than two
    // ticks apart are ignored.
    private static final Map<Player, Integer> LAST_ATTEMPT = new WeakHashMap<>();

    /** Fire a gun held by a pedestal from its muzzle. */
    public static boolean firePedestal(
            ServerLevel world,
            ItemStack stack,
            boolean right,
            Vec3 muzzle,
            Direction facing,
            BlockPos pedestal) {
        if (!(stack.getItem() instanceof TagGunItem) || !GelNetwork.canSpawn(world, pedestal)) {
            return false;
        }
        // The ray source sits 0.69 above the pedestal's block centre; if
        // FizzlerNetwork.rayDistance reports a distance no longer than the span to the muzzle, the
        // shot is cancelled.
        Vec3 source = Vec3.atCenterOf(pedestal).add(0.0, 0.69, 0.0);
        if (FizzlerNetwork.rayDistance(world, source, muzzle) <= source.distanceTo(muzzle)) {
            return false;
        }
        // The velocity is the facing's unit vector times 1.15, the same base speed as a player
        // shot but without any inherited motion.
        boolean spawned = GelNetwork.spawn(
                world,
                TagGunItem.kind(stack, right),
                muzzle,
                Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(1.15),
                0.26F,
                pedestal);
        if (!spawned) return false;
        // Fire time uses the level's game time, while the player throttle uses the server tick
        // count.
        markFired(stack, world.getGameTime(), right);
        return true;
    }

    private static void markFired(ItemStack stack, long time, boolean right) {
        // initialize runs before the data is read, and the tag is written back with setItemData
        // only after all three keys are set.
        TagGunItem.initialize(stack);
        CompoundTag tag = GameVersion.itemData(stack);
        tag.putBoolean("TagHasFired", true);
        tag.putLong("TagFiredAt", time);
        tag.putBoolean("TagRight", right);
        GameVersion.setItemData(stack, tag);
    }

    /** Fire the held gun: spawn a gel blob aimed where the player looks. */
    public static boolean fire(Player player, InteractionHand hand, boolean right) {
        // A shot needs a server level, a living non-spectator player holding a tag gun in that
        // hand, no other container open, and nothing carried through PortalCarry.
        if (!(player.level() instanceof ServerLevel world)
                || !player.isAlive()
                || player.isSpectator()
                || !(player.getItemInHand(hand).getItem() instanceof TagGunItem)
                || player.containerMenu != player.inventoryMenu
                || PortalCarry.holding(player) != null) {
            return false;
        }
        int now = world.getServer().getTickCount();
        Integer previous = LAST_ATTEMPT.get(player);
        // With a last attempt at tick 100, an attempt at 101 is refused and one at 102 goes ahead;
        // a negative difference is let through. The attempt is stored before any later check, so
        // refused shots also start the two-tick window.
        if (previous != null && now - previous >= 0 && now - previous < 2) return false;
        LAST_ATTEMPT.put(player, now);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        // The muzzle sits 0.65 ahead of the eye, 0.24 towards the arm holding the gun, and 0.18
        // against the normalized side-cross-look axis.
        Vec3 side = PortalLaunch.right(player.getYRot());
        Vec3 vertical = side.cross(look).normalize();
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                ? player.getMainArm()
                : player.getMainArm().getOpposite();
        Vec3 muzzle = eye.add(look.scale(0.65))
                .add(side.scale(arm == HumanoidArm.RIGHT ? 0.24 : -0.24))
                .add(vertical.scale(-0.18));
        // Clipping from eye to muzzle stops a blob from spawning on the far side of a block the
        // player is pressed against.
        BlockHitResult muzzleHit = world.clip(new ClipContext(
                eye, muzzle,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (muzzleHit.getType() == HitResult.Type.BLOCK) return false;
        if (FizzlerNetwork.rayDistance(world, eye, muzzle) <= eye.distanceTo(muzzle)) {
            return false;
        }
        BlockPos origin = player.blockPosition();
        BlockPos muzzleBlock = BlockPos.containing(muzzle);
        // Both the player's own block and the muzzle's block must allow interaction.
        if (!world.mayInteract(player, origin) || !world.mayInteract(player, muzzleBlock)) {
            return false;
        }
        if (!GelNetwork.canSpawn(world, origin)) return false;
        // The aim ray runs 32 blocks; on a miss its location is the ray's end point, so the blob
        // still heads towards the crosshair.
        BlockHitResult hit = world.clip(new ClipContext(
                eye, eye.add(look.scale(32)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.BLOCK
                && !world.mayInteract(player, hit.getBlockPos())) return false;
        // Aiming from the offset muzzle at the hit point makes the shot converge on what the
        // player looks at.
        Vec3 direction = hit.getLocation().subtract(muzzle).normalize();
        // If the hit point coincides with the muzzle, normalize gives a zero vector, so the look
        // direction is used instead.
        if (direction.lengthSqr() < 1.0E-8) direction = look;
        ItemStack gun = player.getItemInHand(hand);
        // Velocity is 1.15 along the aim plus 35% of the player's own motion, so moving while
        // firing carries into the blob.
        boolean spawned = GelNetwork.spawn(
                world,
                TagGunItem.kind(gun, right),
                muzzle,
                direction.scale(1.15).add(player.getDeltaMovement().scale(0.35)),
                0.26F,
                origin,
                player
        );
        if (!spawned) return false;
        markFired(gun, world.getGameTime(), right);
        // Marking the inventory changed and broadcasting the open menu pushes the updated gun data
        // to the client.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return true;
    }

    private TagGunNetwork() {}
}
