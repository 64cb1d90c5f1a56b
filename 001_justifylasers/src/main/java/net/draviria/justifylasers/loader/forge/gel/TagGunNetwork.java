/*
 * Fires gel blobs from a tag gun, either held by a player or mounted on a pedestal launcher, and
 * records on the gun stack when and from which side it last fired. Both paths check that the stack
 * is a TagGunItem, ask GelNetwork.canSpawn, test the path with a fizzler ray, and only then call
 * GelNetwork.spawn. The stack is marked only after that spawn succeeds. Player shots are also
 * throttled per player through LAST_ATTEMPT, which counts server ticks and, as a WeakHashMap, does
 * not keep player objects alive.
 */
package net.draviria.justifylasers.loader.forge.gel;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.forge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.portal.PortalCarry;
import net.draviria.justifylasers.loader.forge.portal.PortalLaunch;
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

public final class TagGunNetwork {
    /**
     * Holds the server tick of each player's latest fire attempt, used as a two-tick cooldown.
     */
    private static final Map<Player, Integer> LAST_ATTEMPT = new WeakHashMap<>();

    public static boolean firePedestal(ServerLevel world, ItemStack gun, boolean right, Vec3 origin,
                                       Direction direction, BlockPos launcher) {
        if (!(gun.getItem() instanceof TagGunItem) || !GelNetwork.canSpawn(world, launcher)) {
            return false;
        }
        // The supply point sits 0.69 above the launcher block's center.
        Vec3 supply = Vec3.atCenterOf(launcher).add(0, 0.69, 0);
        // Refuses when the fizzler ray from the supply point reaches no farther than the straight
        // distance to the muzzle, meaning the ray does not clear the gap.
        if (FizzlerNetwork.rayDistance(world, supply, origin) <= supply.distanceTo(origin)) {
            return false;
        }
        // Launch velocity is the face normal scaled to speed 1.15, so EAST gives (1.15, 0, 0).
        Vec3 velocity = Vec3.atLowerCornerOf(direction.getNormal()).scale(1.15);
        // The right flag picks which of the gun's two gel selections is fired.
        if (!GelNetwork.spawn(world, TagGunItem.kind(gun, right), origin, velocity, 0.26F, launcher)) {
            return false;
        }
        markFired(gun, world.getGameTime(), right);
        return true;
    }

    /**
     * Initializes the stack first so its data exists, then writes all three keys and commits them
     * through setItemData.
     */
    private static void markFired(ItemStack stack, long time, boolean secondary) {
        TagGunItem.initialize(stack);
        CompoundTag tag = GameVersion.itemData(stack);
        tag.putBoolean("TagHasFired", true);
        tag.putLong("TagFiredAt", time);
        tag.putBoolean("TagRight", secondary);
        GameVersion.setItemData(stack, tag);
    }

    public static boolean fire(Player player, InteractionHand hand, boolean secondary) {
        // Refuses off the server, for dead or spectating players, when the hand holds no tag gun,
        // when any menu other than the player's own inventory is open, or while PortalCarry
        // reports something held.
        if (!(player.level() instanceof ServerLevel world) || !player.isAlive() || player.isSpectator()
                || !(player.getItemInHand(hand).getItem() instanceof TagGunItem)
                || player.containerMenu != player.inventoryMenu || PortalCarry.holding(player) != null) {
            return false;
        }
        int now = world.getServer().getTickCount();
        Integer last = LAST_ATTEMPT.get(player);
        // Attempts fewer than 2 ticks apart are refused: with last 100, tick 101 fails and tick
        // 102 passes. A negative gap, as after a counter reset, is let through.
        if (last != null && now - last >= 0 && now - last < 2) {
            return false;
        }
        // Stored before the remaining checks, so a refused attempt still starts the cooldown.
        LAST_ATTEMPT.put(player, now);

        Vec3 eye = player.getEyePosition();
        Vec3 forward = player.getViewVector(1F);
        Vec3 side = PortalLaunch.right(player.getYRot());
        // The cross product is perpendicular to both the side and look vectors, giving a
        // screen-vertical axis for the muzzle offset.
        Vec3 down = side.cross(forward).normalize();
        // The off hand uses the arm opposite the main arm, so the muzzle follows the hand that
        // holds the gun.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm()
                : player.getMainArm().getOpposite();
        // Muzzle sits ahead of the eye, shifted toward the holding arm and slightly lowered.
        Vec3 spawn = eye.add(forward.scale(0.65))
                .add(side.scale(arm == HumanoidArm.RIGHT ? 0.24 : -0.24))
                .add(down.scale(-0.18));
        // Clipping from eye to muzzle keeps a gun pressed against a wall from spawning gel on the
        // other side.
        BlockHitResult wall = world.clip(new ClipContext(eye, spawn,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.getType() == HitResult.Type.BLOCK
                || FizzlerNetwork.rayDistance(world, eye, spawn) <= eye.distanceTo(spawn)) {
            return false;
        }
        BlockPos launcher = player.blockPosition();
        if (!world.mayInteract(player, launcher) || !world.mayInteract(player, BlockPos.containing(spawn))
                || !GelNetwork.canSpawn(world, launcher)) {
            return false;
        }
        // Aims up to 32 blocks. On a miss the clip result's location is the ray's end point, so
        // the shot still heads along the view.
        BlockHitResult aim = world.clip(new ClipContext(eye, eye.add(forward.scale(32)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (aim.getType() == HitResult.Type.BLOCK && !world.mayInteract(player, aim.getBlockPos())) {
            return false;
        }
        Vec3 fire = aim.getLocation().subtract(spawn).normalize();
        // If the aim point coincides with the muzzle, normalize yields a zero vector, so the look
        // direction is used instead.
        if (fire.lengthSqr() < 1e-8) {
            fire = forward;
        }
        // Adds 35% of the player's own motion, so a player moving at 0.2 along the shot adds 0.07.
        fire = fire.scale(1.15).add(player.getDeltaMovement().scale(0.35));
        ItemStack gun = player.getItemInHand(hand);
        if (!GelNetwork.spawn(world, TagGunItem.kind(gun, secondary), spawn, fire, 0.26F, launcher, player)) {
            return false;
        }
        markFired(gun, world.getGameTime(), secondary);
        // Flags the inventory and broadcasts so the client receives the updated item data.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return true;
    }

    private TagGunNetwork() {
    }
}
