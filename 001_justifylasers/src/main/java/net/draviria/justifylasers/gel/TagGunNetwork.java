/*
 * Spawns Tag Gun gel blobs through GelNetwork, either from a player's hand (fire) or from a block
 * (firePedestal). Both paths compute a muzzle point and refuse to fire when a fizzler ray lies
 * between the shooter and that muzzle; the player path also refuses when a solid block is in the
 * way. Each path then spawns a blob for the chosen tank, and only after a successful spawn does it
 * stamp the stack through markFired. Player shots are rate-limited per player through the
 * LAST_ATTEMPT map of server tick numbers.
 */
package net.draviria.justifylasers.gel;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.portal.PortalCarry;
import net.draviria.justifylasers.portal.PortalLaunch;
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
 * Launches gel blobs from a Tag Gun, held by a player or fired from a block.
 */
public final class TagGunNetwork {
    /**
     * Fires a Tag Gun from the block at origin, without a player.
     */
    public static boolean firePedestal(ServerLevel w, ItemStack stack, boolean right, Vec3 mouth, Direction face, BlockPos origin) {
        if (!(stack.getItem() instanceof TagGunItem) || !GelNetwork.canSpawn(w, origin)) return false;
        // The fizzler check starts 0.69 above the block centre. If FizzlerNetwork.rayDistance
        // reports a distance no farther than the muzzle, the shot is refused, so blobs cannot
        // appear past a fizzler.
        var device = Vec3.atCenterOf(origin).add(0, 0.69, 0);
        if (FizzlerNetwork.rayDistance(w, device, mouth) <= device.distanceTo(mouth)) return false;
        // The blob flies straight out of the block face at BLOB_SPEED. The stack is marked only
        // when the spawn succeeds.
        if (!GelNetwork.spawn(w, TagGunItem.kind(stack, right), mouth, Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(TagGunItem.BLOB_SPEED), TagGunItem.BLOB_RADIUS, origin))
            return false;
        markFired(stack, w.getGameTime(), right);
        return true;
    }

    private TagGunNetwork() {
    }

    /**
     * Holds the server tick of each player's last accepted attempt. Weak keys let an entry
     * disappear once its player object is collected.
     */
    private static final Map<Player, Integer> LAST_ATTEMPT = new WeakHashMap<>();

    /**
     * Records that the stack fired, at which game time and from which tank, by reading the item
     * data, editing it and writing it back.
     */
    private static void markFired(ItemStack stack, long time, boolean right) {
        TagGunItem.initialize(stack);
        var data = GameVersion.itemData(stack);
        data.putBoolean("TagHasFired", true);
        data.putLong("TagFiredAt", time);
        data.putBoolean("TagRight", right);
        GameVersion.setItemData(stack, data);
    }

    /**
     * Fires the chosen tank of the Tag Gun held in the given hand.
     */
    public static boolean fire(Player player, InteractionHand hand, boolean right) {
        if (!(player.level() instanceof ServerLevel w) || !player.isAlive() || player.isSpectator()) return false;
        if (!(player.getItemInHand(hand).getItem() instanceof TagGunItem) || player.containerMenu != player.inventoryMenu
                || PortalCarry.holding(player) != null)
            return false;
        // Cooldown example: with last at tick 100, attempts at 100 or 101 are rejected and 102
        // passes. A negative difference, where the tick counter is lower than the stored value, is
        // let through.
        int tick = w.getServer().getTickCount();
        var last = LAST_ATTEMPT.get(player);
        if (last != null && tick - last >= 0 && tick - last < 2) return false;
        LAST_ATTEMPT.put(player, tick);

        // The muzzle sits 0.65 ahead of the eye, 0.24 sideways toward the arm holding the gun and
        // 0.18 below along the camera's up vector, so off-hand shots come from the opposite side.
        Vec3 eye = player.getEyePosition(), look = player.getViewVector(1), across = PortalLaunch.right(player.getYRot());
        Vec3 upward = across.cross(look).normalize();
        HumanoidArm side = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        double side_sign = side == HumanoidArm.RIGHT ? 1 : -1;
        Vec3 mouth = eye.add(look.scale(0.65)).add(across.scale(0.24 * side_sign)).add(upward.scale(-0.18));
        // Refuses when a collider block or fizzler lies between eye and muzzle, which would
        // otherwise let blobs spawn inside or behind walls.
        if (w.clip(new ClipContext(eye, mouth, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.BLOCK)
            return false;
        if (FizzlerNetwork.rayDistance(w, eye, mouth) <= eye.distanceTo(mouth)) return false;
        BlockPos feet = player.blockPosition(), mouth_pos = BlockPos.containing(mouth);
        if (!w.mayInteract(player, feet) || !w.mayInteract(player, mouth_pos) || !GelNetwork.canSpawn(w, feet)) return false;
        var aim = w.clip(new ClipContext(
                eye, eye.add(look.scale(32)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (aim.getType() == HitResult.Type.BLOCK && !w.mayInteract(player, aim.getBlockPos())) return false;
        // Aims from the offset muzzle at whatever the crosshair hits within 32 blocks, so the blob
        // converges on the target. If the aim point coincides with the muzzle, the zero-length
        // result falls back to the look vector.
        Vec3 direction = aim.getLocation().subtract(mouth).normalize();
        if (direction.lengthSqr() < 1e-8) direction = look;
        ItemStack stack = player.getItemInHand(hand);
        // 35% of the player's own motion is added to the blob's velocity.
        if (!GelNetwork.spawn(w, TagGunItem.kind(stack, right), mouth,
                direction.scale(TagGunItem.BLOB_SPEED).add(player.getDeltaMovement().scale(0.35)), TagGunItem.BLOB_RADIUS, feet, player))
            return false;
        markFired(stack, w.getGameTime(), right);
        // Marks the inventory dirty and broadcasts menu changes so the new stack data reaches the
        // client.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return true;
    }
}
