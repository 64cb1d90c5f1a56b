/*
 * Lets a player holding a portal gun or tag gun grab, carry, throw and place entities or whole
 * blocks on the server. With nothing held, action() ray-casts for an entity (where it is, or along
 * its recent path) and otherwise turns the aimed block into a CarriedBlockEntity, recording it in
 * per-level maps keyed by the holder's UUID. With something held, action() releases it and then
 * throws it, places it, or gives it its last carried motion. tick() runs per server level to pull
 * each carried entity in front of its holder, store the motion vector that release later hands
 * back, and drop anything whose holder or conditions lapse. Every change to the held set calls
 * PortalNetwork.changed, and client-side isHeld reads PortalNetwork's map instead of these server
 * maps.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.block.entity.IndustrialMachineBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.SolarConcentratorBlockEntity;
import net.draviria.justifylasers.loader.neoforge.entity.CarriedBlockEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PortalCarry {

    /**
     * TOGGLE both picks up and drops; THROW and PLACE do nothing unless something is already held,
     * and PLACE only places when the held entity is a CarriedBlockEntity.
     */
    public enum Action {
        TOGGLE, THROW, PLACE
    }

    /** Carried entity by UUID, with a weak fallback reference to the entity itself. */
    private record Held(UUID id, WeakReference<Entity> reference) {
        Held(Entity entity) {
            this(entity.getUUID(), new WeakReference<>(entity));
        }

        /**
         * Looks up the entity by UUID first and falls back to the weak reference; a removed entity
         * or one now in another level counts as gone, so callers release it.
         */
        Entity find(ServerLevel world) {
            var entity = world.getEntity(id);
            if (entity == null) {
                entity = reference.get();
            }
            return entity == null || entity.isRemoved() || entity.level() != world ? null : entity;
        }
    }

    /**
     * Per level, maps the holder's UUID to what it carries, so each player holds at most one
     * entity; weak keys let a level's state go with the level, while the inner HashMap itself is
     * not synchronized.
     */
    private static final Map<Level, Map<UUID, Held>> HELD =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by the carried entity's UUID, not the player's, and holds the vector from the latest
     * PortalCarryMotion.move, which release returns.
     */
    private static final Map<Level, Map<UUID, Vec3>> MOTION =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Game time of each player's last accepted action, used for debouncing; weak keys drop players
     * who are gone.
     */
    private static final Map<Player, Long> LAST_ACTION = new WeakHashMap<>();

    private static Map<UUID, Held> held(Level world) {
        return HELD.computeIfAbsent(world, ignored -> new HashMap<>());
    }

    private static Map<UUID, Vec3> motion(Level world) {
        return MOTION.computeIfAbsent(world, ignored -> new HashMap<>());
    }

    /**
     * The client checks network entity ids from PortalNetwork's synced map; the server scans every
     * Held record by UUID, which is linear in the number of carriers.
     */
    public static boolean isHeld(Entity entity) {
        return entity.level().isClientSide()
                ? PortalNetwork.held(entity.level()).containsValue(entity.getId())
                : held(entity.level()).values().stream().anyMatch(value -> value.id.equals(entity.getUUID()));
    }

    /** Releases the entity from every player currently carrying it. */
    public static void forget(Entity entity) {
        if (!(entity.level() instanceof ServerLevel world)) return;
        // Owners are collected into a list first because release removes entries from the map
        // being streamed; passing a null position releases without a sound.
        for (var owner : held(world).entrySet().stream()
                .filter(entry -> entry.getValue().id.equals(entity.getUUID()))
                .map(Map.Entry::getKey)
                .toList()) {
            release(world, owner, null);
        }
    }

    /**
     * Returns null on the client, since only a ServerLevel can resolve the stored UUID.
     */
    public static Entity holding(Player player) {
        var id = held(player.level()).get(player.getUUID());
        return id == null || !(player.level() instanceof ServerLevel world)
                ? null
                : id.find(world);
    }

    /**
     * Maps holder UUID to network entity id, the id form isHeld checks on the client, skipping
     * entries whose entity can no longer be found.
     */
    public static Map<UUID, Integer> snapshot(ServerLevel world) {
        var result = new HashMap<UUID, Integer>();
        held(world).forEach((player, id) -> {
            var entity = id.find(world);
            if (entity != null) result.put(player, entity.getId());
        });
        return result;
    }

    public static boolean hasGun(Player player) {
        for (var hand : InteractionHand.values()) {
            if (carryTool(player.getItemInHand(hand).getItem())) return true;
        }
        return false;
    }

    private static boolean carryTool(Item item) {
        return item instanceof PortalGunItem || item instanceof TagGunItem;
    }

    /**
     * Dead or spectating players, client levels and hands without a carry tool are ignored
     * outright.
     */
    public static void action(Player player, InteractionHand hand, Action action) {
        if (!(player.level() instanceof ServerLevel world)
                || !player.isAlive()
                || player.isSpectator()
                || !carryTool(player.getItemInHand(hand).getItem())) {
            return;
        }
        // A first action passes because the default makes the gap exactly 4; accepted at tick 100,
        // an action at 103 is ignored and one at 104 passes. Ignored actions do not move the
        // timestamp and play no failure sound.
        long now = world.getGameTime();
        // Ignore actions within 4 ticks of the previous one.
        if (now - LAST_ACTION.getOrDefault(player, now - 4) < 4) return;
        LAST_ACTION.put(player, now);

        var carried = holding(player);
        if (carried != null) {
            // Aims up to 5 blocks and places into the cell next to the hit face, or at the carried
            // block's own position on a miss; if placing fails, the block stays held.
            if (action == Action.PLACE && carried instanceof CarriedBlockEntity block) {
                var hit = PortalCarryMotion.block(player, 5);
                var target = hit != null && hit.getType() == HitResult.Type.BLOCK
                        ? hit.getBlockPos().relative(hit.getDirection())
                        : block.blockPosition();
                if (!block.place(target, player)) {
                    fail(player);
                    return;
                }
            }
            // Throw velocity is the view scaled by 1.6 plus the player's own motion, computed
            // before release calls PortalCarryMotion.forget on the entity.
            var direction = PortalCarryMotion.direction(carried, player,
                    player.getViewVector(1).scale(1.6).add(player.getDeltaMovement()));
            // Release zeroes the entity's velocity and returns the stored motion; TOGGLE reapplies
            // that motion and PLACE leaves it at zero. The isRemoved checks cover a block that was
            // just placed.
            var releaseVelocity = release(world, player.getUUID(), player.getEyePosition());
            if (action == Action.TOGGLE && !carried.isRemoved()) {
                carried.setDeltaMovement(releaseVelocity);
            }
            if (action == Action.THROW && !carried.isRemoved()) {
                carried.setDeltaMovement(direction);
                // Set explicitly because the throw velocity is assigned after release already
                // flagged the entity.
                carried.needsSync = true;
            }
            return;
        }
        // Only TOGGLE picks things up, and a level allows at most 128 simultaneous carriers.
        if (action != Action.TOGGLE || held(world).size() >= 128) return;

        var eye = player.getEyePosition();
        var view = eye.add(player.getViewVector(1).scale(5));
        var block = world.clip(new ClipContext(
                eye, view, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Squared distances: a 5-block reach gives 25 on a miss, otherwise the distance to the
        // block hit, so entities behind a wall are never picked.
        var blockRange = block.getType() == HitResult.Type.MISS ? 25 : eye.distanceToSqr(block.getLocation());
        var entityHit = ProjectileUtil.getEntityHitResult(player, eye, view,
                player.getBoundingBox().expandTowards(view.subtract(eye)).inflate(1),
                entity -> canCarry(entity) && !isHeld(entity), blockRange);
        // Falls back to matching an entity along its recent path, then to taking the aimed block
        // only if no entity matched.
        Entity entity = entityHit != null ? entityHit.getEntity() : airborneTarget(player, eye, view, blockRange);
        if (entity == null && block.getType() == HitResult.Type.BLOCK) {
            entity = takeBlock(world, player, block.getBlockPos());
        }
        if (entity == null) {
            fail(player);
            return;
        }
        if (entity instanceof PhysicalCubeEntity cube) cube.release();
        held(world).put(player.getUUID(), new Held(entity));
        PortalCarryMotion.start(entity, player);
        // Motion starts at zero, so toggling off before any tick drops the entity in place.
        motion(world).put(entity.getUUID(), Vec3.ZERO);
        if (entity instanceof ItemEntity loose) {
            // Keep the carried stack from being picked up.
            loose.setPickUpDelay(20);
        }
        // Clears accumulated fall distance so a grabbed falling entity does not later take that
        // fall's damage.
        entity.fallDistance = 0;
        PortalNetwork.changed(world);
        PortalAudio.play(world, player.getEyePosition(), PortalAudio.Cue.GRAB, 0.8f);
    }

    /** Finds an airborne entity the view ray crosses at one of its recently passed positions. */
    private static Entity airborneTarget(Player player, Vec3 eye, Vec3 view, double blockRange) {
        Entity result = null;
        // Best is a squared distance seeded with the block limit, so only hits nearer than terrain
        // or the reach win.
        double best = blockRange;
        for (var entity : player.level().getEntities(player,
                new AABB(eye, view).inflate(1.8),
                candidate -> canCarry(candidate) && !isHeld(candidate) && !candidate.onGround())) {
            var previous = new Vec3(entity.xo, entity.yo, entity.zo);
            var delta = entity.position().subtract(previous);
            // Skips entities that barely move (under about 0.001 per tick) or move over 1.5 blocks
            // per tick (2.25 squared), and those centred more than 6 blocks away (36 squared).
            if (delta.lengthSqr() < 1e-6 || delta.lengthSqr() > 2.25) continue;
            if (entity.getBoundingBox().getCenter().distanceToSqr(eye) > 36) continue;

            // Points against the motion with length min(2 × speed, 1.5): a speed of 0.5 scales by
            // 2 for a length of 1.0, while 1.2 scales by 1.25 for a length of 1.5.
            var back = delta.scale(-Math.min(2, 1.5 / delta.length()));
            // Six boxes sweep back along that path from one sixth to the full distance, each grown
            // by 0.12; an eye inside a box counts as a hit at the eye.
            for (int step = 1; step <= 6; step++) {
                var box = entity.getBoundingBox().move(back.scale(step / 6.0)).inflate(0.12);
                var hit = box.contains(eye) ? Optional.of(eye) : box.clip(eye, view);
                if (hit.isEmpty() || eye.distanceToSqr(hit.get()) >= best) continue;
                // Reject an object behind terrain.
                var lastPos = hit.get().subtract(back.scale(step / 6.0));
                var terrain = player.level().clip(new ClipContext(
                        eye, lastPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (terrain.getType() == HitResult.Type.MISS) {
                    best = eye.distanceToSqr(hit.get());
                    result = entity;
                }
            }
        }
        return result;
    }

    private static boolean canCarry(Entity entity) {
        // Excludes riders and ridden entities, no-physics entities, players and the two bosses,
        // anything wider than 3 or taller than 4, and any type outside the listed kinds.
        return entity.isAlive() && !entity.isSpectator() && !entity.isPassenger()
                && !entity.isVehicle() && !entity.noPhysics && !(entity instanceof Player)
                && !(entity instanceof EnderDragon) && !(entity instanceof WitherBoss)
                && entity.getBbWidth() <= 3 && entity.getBbHeight() <= 4
                && (entity instanceof LivingEntity || entity instanceof ItemEntity
                || entity instanceof CarriedBlockEntity
                || entity instanceof PhysicalCubeEntity
                || entity instanceof AbstractBoat || entity instanceof AbstractMinecart);
    }

    /** Converts one block into a carried entity, rejecting locked, private or protected blocks. */
    public static CarriedBlockEntity takeBlock(ServerLevel world, Player player, BlockPos pos) {
        // The player must be able to build and interact there, the chunk must be loaded and inside
        // the world border, and the block centre within 6 blocks (36 squared).
        if (!player.mayBuild() || player.isSpectator() || !world.hasChunkAt(pos)
                || !world.mayInteract(player, pos) || !world.getWorldBorder().isWithinBounds(pos)
                || player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > 36) return null;
        var state = world.getBlockState(pos);
        // Only players in creative mode may carry this mod's own blocks.
        String blockNamespace = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace();
        // instabuild is creative mode's ability flag, which lets such players bypass the namespace
        // check.
        if (!player.getAbilities().instabuild && (blockNamespace.equals("justify_portal_gun")
                || blockNamespace.equals("justifylasers") || blockNamespace.equals("justify_api"))) return null;
        // Rejects air, unbreakable blocks (negative destroy speed), anything holding fluid,
        // two-part blocks such as doors, beds and double chests, extended pistons and piston
        // parts, and the carry blacklist tag.
        if (state.isAir() || state.getDestroySpeed(world, pos) < 0 || !state.getFluidState().isEmpty()
                || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.hasProperty(BlockStateProperties.BED_PART)
                || state.hasProperty(BlockStateProperties.CHEST_TYPE)
                        && state.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE
                || state.hasProperty(BlockStateProperties.EXTENDED) && state.getValue(BlockStateProperties.EXTENDED)
                || state.getBlock() instanceof PistonHeadBlock
                || state.getBlock() instanceof MovingPistonBlock
                || state.is(TagKey.create(Registries.BLOCK,
                        GameVersion.id("justify_portal_gun", "carry_blacklist")))) return null;
        var original = world.getBlockEntity(pos);
        if (original instanceof BaseContainerBlockEntity container && container.isLocked()) return null;
        // Multiblock machines and non-small solar concentrators stay put, as do machines the
        // player cannot access.
        if (original instanceof IndustrialMachineBlockEntity machine
                && (machine.kind().multiblock() || !machine.canAccess(player))) return null;
        if (original instanceof SolarConcentratorBlockEntity solar
                && (!solar.small() || !solar.canAccess(player))) return null;
        // Also reject locks that only show up in the saved block data.
        var data = original == null ? new CompoundTag() : GameVersion.saveBlockData(original);
        // A non-empty Lock string or non-empty lock compound blocks the take; a block without a
        // block entity is checked against an empty tag.
        if (data.contains("Lock") && !data.getStringOr("Lock", "").isEmpty()) return null;
        if (!data.getCompoundOrEmpty("lock").isEmpty()) return null;
        // Private blocks may only be taken by their owner or a gamemaster.
        if (data.getBooleanOr("PrivateAccess", false)
                && data.read("Owner", UUIDUtil.CODEC).isPresent()
                && !player.getUUID().equals(data.read("Owner", UUIDUtil.CODEC).orElseThrow())
                && !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return null;
        var entity = new CarriedBlockEntity(ModPortals.CARRIED_BLOCK, world);
        // The payload keeps the state, saved data, taker and origin so the block can be rebuilt on
        // placement.
        entity.payload(state, data, player.getUUID(), pos);
        entity.setPos(Vec3.atBottomCenterOf(pos));
        // Spawn the carried entity before the block is removed.
        if (!world.addFreshEntity(entity)) return null;
        world.removeBlockEntity(pos);
        // Flag 3 updates neighbours and clients; 16 skips neighbour shape updates.
        if (!world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | 16)) {
            // The block could not be removed: drop the entity and restore the original block entity.
            entity.discard();
            if (original != null) {
                // clearRemoved undoes the removed mark left by removeBlockEntity so the same block
                // entity can be set back.
                original.clearRemoved();
                world.setBlockEntity(original);
            }
            return null;
        }
        return entity;
    }

    public static void tick(ServerLevel world) {
        // Iterates a copy because release removes entries while looping.
        for (var entry : Map.copyOf(held(world)).entrySet()) {
            var player = world.getServer().getPlayerList().getPlayer(entry.getKey());
            var entity = entry.getValue().find(world);
            // Any lapse releases: holder offline or in another level, dead or spectating, no carry
            // tool in either hand, entity gone or no longer carryable, or out of reach 64. A gone
            // entity releases silently.
            if (player == null || player.level() != world || !player.isAlive()
                    || player.isSpectator() || !hasGun(player) || entity == null
                    || !canCarry(entity) || !PortalCarryMotion.withinReach(entity, player, 64)) {
                release(world, entry.getKey(), entity == null ? null : entity.position());
                continue;
            }
            // Hold distance is at least 2.3: a width of 1.6 gives 2.85, a width of 1.0 gives 2.25,
            // which is raised to 2.3.
            double distance = Math.max(2.3, entity.getBbWidth() + 1.25);
            if (entity instanceof PhysicalCubeEntity cube) {
                cube.faceHolder(player);
            } else {
                var direction = PortalCarryMotion.direction(entity, player,
                        player.getViewVector(1));
                float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
                // Converts the direction vector to Minecraft angles: (0,0,1) gives yaw 0, pitch 0,
                // and (-1,0,0) gives yaw 90. The clamp keeps asin from returning NaN when rounding
                // pushes y past ±1.
                float pitch = (float) -Math.toDegrees(Math.asin(Mth.clamp(direction.y, -1, 1)));
                entity.setYRot(yaw);
                entity.setXRot(pitch);
                if (entity instanceof LivingEntity living) {
                    // Living entities also get head and body yaw so the whole model faces the same
                    // way.
                    living.setYHeadRot(entity.getYRot());
                    living.setYBodyRot(entity.getYRot());
                }
            }
            motion(world).put(entity.getUUID(),
                    PortalCarryMotion.move(entity, player, distance, 0.1));
            // Zeroing velocity each tick keeps the entity from drifting under its own physics
            // between moves.
            entity.setDeltaMovement(Vec3.ZERO);
            entity.fallDistance = 0;
            entity.needsSync = true;
            if (entity instanceof ItemEntity item) {
                // Renewed each tick so the 20-tick delay never runs out while the item is carried.
                item.setPickUpDelay(20);
            }
        }
    }

    private static Vec3 release(ServerLevel world, UUID player, Vec3 pos) {
        // A player carrying nothing gets zero back and triggers no update.
        var id = held(world).remove(player);
        if (id == null) return Vec3.ZERO;
        var velocity = motion(world).remove(id.id);
        var entity = id.find(world);
        // A found entity is stopped and synced, but the held set changes and the network is
        // notified even when the entity cannot be found.
        if (entity != null) {
            PortalCarryMotion.forget(entity);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.needsSync = true;
        }
        PortalNetwork.changed(world);
        if (pos != null) {
            PortalAudio.play(world, pos, PortalAudio.Cue.RELEASE, 0.7f);
        }
        return velocity == null ? Vec3.ZERO : velocity;
    }

    /**
     * Plays the failed-grab cue at the player's eyes for misses and rejected placements.
     */
    private static void fail(Player player) {
        PortalAudio.play(player.level(), player.getEyePosition(), PortalAudio.Cue.GRAB_FAILED, 0.8f);
    }

    private PortalCarry() {
    }
}
