/*
 * Lets server players who hold a portal gun or tag gun grab, carry, throw and place entities and
 * blocks. Each level keeps two maps: HELD links a holder's UUID to the entity it carries, and
 * MOTION records that entity's latest per-tick movement. action fills both maps when something is
 * grabbed, tick moves every held entity and refreshes MOTION, and release clears both entries and
 * hands back the stored movement as momentum. On the client, isHeld reads PortalNetwork instead,
 * and PortalNetwork.changed is called whenever the server's links change.
 */
package net.draviria.justifylasers.portal;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.entity.CarriedBlockEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side carrying of entities and blocks with the portal and tag guns.
 */
public final class PortalCarry {
    /**
     * TOGGLE grabs when the hand is empty and drops with momentum when it is full, THROW launches
     * the held entity, and PLACE sets a carried block down; for any other held entity PLACE just
     * releases it with zero velocity.
     */
    public enum Action { TOGGLE, THROW, PLACE }
    /**
     * find tries the level's UUID lookup first and falls back to the weak reference. It returns
     * null when the entity is gone, removed, or in another level.
     */
    private record Held(UUID id, WeakReference<Entity> reference) {
        Held(Entity entity) { this(entity.getUUID(), new WeakReference<>(entity)); }
        Entity find(ServerLevel world) {
            Entity entity = world.getEntity(id);
            if (entity == null) entity = reference.get();
            return entity != null && !entity.isRemoved() && entity.level() == world ? entity : null;
        }
    }
    /**
     * The outer map is keyed weakly by Level, so an unloaded level's links can be dropped; only
     * the outer map is synchronized, not the per-level HashMaps.
     */
    private static final Map<Level, Map<UUID, Held>> HELD =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by the held entity's UUID, not the holder's. tick writes each tick's movement here and
     * release returns it as momentum.
     */
    private static final Map<Level, Map<UUID, Vec3>> MOTION =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Game time of each player's last accepted action, used for the 4-tick debounce in action.
     */
    private static final Map<Player, Long> LAST_ACTION = new WeakHashMap<>();
    private static Map<UUID, Held> held(Level world) {
        return HELD.computeIfAbsent(world, w -> new HashMap<>());
    }
    private static Map<UUID, Vec3> motion(Level world) {
        return MOTION.computeIfAbsent(world, w -> new HashMap<>());
    }
    /**
     * On the client the held values are network ids; on the server this is a linear scan over
     * every held link in the level.
     */
    public static boolean isHeld(Entity entity) {
        return entity.level().isClientSide()
                ? PortalNetwork.held(entity.level()).containsValue(entity.getId())
                : held(entity.level()).values().stream()
                .anyMatch(value -> value.id.equals(entity.getUUID()));
    }
    /**
     * Owners are gathered into a list before any release, because release removes entries from the
     * map being streamed. A null position means no release sound plays.
     */
    public static void forget(Entity entity) {
        if (!(entity.level() instanceof ServerLevel w)) return;
        List<UUID> owners = held(w).entrySet().stream()
                .filter(e -> e.getValue().id.equals(entity.getUUID()))
                .map(Map.Entry::getKey).toList();
        for (UUID owner : owners) release(w, owner, null);
    }
    /**
     * Always null on a client level, because the ServerLevel pattern fails there.
     */
    public static Entity holding(Player player) {
        Held id = held(player.level()).get(player.getUUID());
        return id == null || !(player.level() instanceof ServerLevel w) ? null : id.find(w);
    }
    /** Maps each holding player to the network id of the entity it currently holds. */
    public static java.util.Map<UUID, Integer> snapshot(ServerLevel world) {
        java.util.HashMap<UUID, Integer> result = new java.util.HashMap<>();
        held(world).forEach((player, id) -> {
            // Links whose entity cannot be found are skipped here but stay in HELD until tick
            // releases them.
            Entity entity = id.find(world);
            if (entity != null) result.put(player, entity.getId());
        });
        return result;
    }

    /**
     * True if either hand holds a portal gun or tag gun; tick releases the hold once neither hand
     * does.
     */
    public static boolean hasGun(Player p) {
        for (InteractionHand h : InteractionHand.values())
            if (carryTool(p.getItemInHand(h).getItem())) return true;
        return false;
    }
    private static boolean carryTool(Item item) {
        return item instanceof net.draviria.justifylasers.item.PortalGunItem
                || item instanceof net.draviria.justifylasers.item.TagGunItem;
    }
    public static void action(Player player, InteractionHand hand, Action action) {
        if (!(player.level() instanceof ServerLevel world) || !player.isAlive()
                || player.isSpectator() || !carryTool(player.getItemInHand(hand).getItem())) return;
        long now = world.getGameTime();
        // A missing entry defaults to now - 4, so a player's first action always passes. After an
        // action at tick 100, the next one is accepted from tick 104.
        if (now - LAST_ACTION.getOrDefault(player, now - 4L) < 4) return;
        LAST_ACTION.put(player, now);
        Entity entity = holding(player);
        if (entity != null) {
            // The block goes against the face the player looks at within 5 blocks; on a miss it
            // goes at the carrier's own position. If placing fails, the block stays held and the
            // failure sound plays.
            if (action == Action.PLACE && entity instanceof CarriedBlockEntity block) {
                BlockHitResult hit = net.draviria.justifylasers.portal.PortalCarryMotion.block(player, 5D);
                BlockPos target = hit == null || hit.getType() != HitResult.Type.BLOCK
                        ? block.blockPosition() : hit.getBlockPos().relative(hit.getDirection());
                if (!block.place(target, player)) { fail(player); return; }
            }
            // Throw velocity is the view vector times 1.6 plus the player's own motion, adjusted
            // by PortalCarryMotion.direction for the entity.
            Vec3 thrown = net.draviria.justifylasers.portal.PortalCarryMotion.direction(entity, player,
                    player.getViewVector(1F).scale(1.6D).add(player.getDeltaMovement()));
            // release zeroes the velocity and returns the last per-tick movement from MOTION, so
            // setting a velocity has to come after it.
            Vec3 momentum = release(world, player.getUUID(), player.getEyePosition());
            // Dropping with TOGGLE passes the carried movement on, so the entity keeps going the
            // way it was being swung.
            if (action == Action.TOGGLE && !entity.isRemoved()) entity.setDeltaMovement(momentum);
            if (action == Action.THROW && !entity.isRemoved()) {
                entity.setDeltaMovement(thrown);
                entity.needsSync = true;
            }
            return;
        }
        // New grabs come only from TOGGLE, and a level holds at most 128 links.
        if (action != Action.TOGGLE || held(world).size() >= 128) return;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1F).scale(5D));
        BlockHitResult block = world.clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Squared distance: 25 is 5 squared when the block ray misses; otherwise the distance to
        // the block hit limits the search, so entities behind that block are not picked.
        double distance = block.getType() == HitResult.Type.MISS
                ? 25D : eye.distanceToSqr(block.getLocation());
        // Searches a box swept along the 5-block ray and grown by 1. Players, non-carriable
        // entities and entities someone already holds are filtered out.
        EntityHitResult exact = ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1D),
                value -> canCarry(value) && !isHeld(value), distance);
        entity = exact != null ? exact.getEntity() : null;
        // Fallbacks run in order: a direct entity hit, then an airborne entity found by rewinding
        // its motion, then the block under the crosshair.
        if (entity == null) entity = airborneTarget(player, eye, end, distance);
        if (entity == null && block.getType() == HitResult.Type.BLOCK)
            entity = takeBlock(world, player, block.getBlockPos());
        if (entity == null) { fail(player); return; }
        // Cubes get release called before they are linked to the new holder.
        if (entity instanceof PhysicalCubeEntity cube) cube.release();
        held(world).put(player.getUUID(), new Held(entity));
        net.draviria.justifylasers.portal.PortalCarryMotion.start(entity, player);
        // Seeded with zero, so a drop before the first tick carries no momentum.
        motion(world).put(entity.getUUID(), Vec3.ZERO);
        // The 20-tick pickup delay is renewed every tick in tick, so no one collects an item while
        // it is held.
        if (entity instanceof ItemEntity item) item.setPickUpDelay(20);
        entity.fallDistance = 0D;
        PortalNetwork.changed(world);
        PortalAudio.play(world, player.getEyePosition(), PortalAudio.Cue.GRAB, 0.8F);
    }

    /** Matches swept ray tracing without accepting bodies that merely moved behind the player. */
    private static Entity airborneTarget(Player player, Vec3 eye, Vec3 end, double maximumSquared) {
        // Starts from the caller's squared limit, so only hits closer than the block or 5-block
        // range can win.
        Entity best = null;
        double bestDistance = maximumSquared;
        // Only airborne, carriable, unheld entities near the ray are considered.
        for (Entity candidate : player.level().getEntities(player, new AABB(eye, end).inflate(1.8D),
                value -> canCarry(value) && !isHeld(value) && !value.onGround())) {
            Vec3 previous = new Vec3(candidate.xo, candidate.yo, candidate.zo);
            Vec3 motion = candidate.position().subtract(previous);
            // Motion is the move since the last tick. Entities that barely moved (under 0.001
            // blocks) or moved faster than 1.5 blocks (2.25 is 1.5 squared) are skipped.
            if (motion.lengthSqr() < 1E-6D || motion.lengthSqr() > 2.25D) continue;
            // Use pre-integration geometry: an entity moving toward the player under gravity
            // may already have passed the crosshair by the time this tick runs.
            Vec3 rewind = motion.scale(-Math.min(2D, 1.5D / motion.length()));
            // rewind points back along the motion with length min(2 × speed, 1.5): a motion of 0.5
            // rewinds 1 block, and a motion of 1.0 rewinds 1.5. Candidates more than 6 blocks from
            // the eye are ignored.
            if (candidate.getBoundingBox().getCenter().distanceToSqr(eye) > 36D) continue;
            // Tests six boxes stepped back from 1/6 to the full rewind, each grown by 0.12.
            for (int index = 1; index <= 6; ++index) {
                AABB box = candidate.getBoundingBox().move(rewind.scale(index / 6D)).inflate(0.12D);
                // A ray starting inside the server-side box is truly targeted; AABB.clip
                // reports only the enter point and would discard that hit.
                java.util.Optional<Vec3> hit = box.contains(eye)
                        ? java.util.Optional.of(eye) : box.clip(eye, end);
                if (hit.isEmpty() || eye.distanceToSqr(hit.get()) >= bestDistance) continue;
                // Shifts the hit point forward to the entity's present box, then checks against
                // solid collision shapes, so a target now behind a wall is rejected.
                Vec3 current = hit.get().subtract(rewind.scale(index / 6D));
                BlockHitResult wall = player.level().clip(new ClipContext(
                        eye, current, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (wall.getType() != HitResult.Type.MISS) continue;
                // Keeps the closest hit found across all candidates and all rewind steps.
                bestDistance = eye.distanceToSqr(hit.get());
                best = candidate;
            }
        }
        return best;
    }
    /**
     * Allows only alive, unmounted entities with physics, no wider than 3 and no taller than 4, of
     * the listed kinds; players and the two boss types are excluded.
     */
    private static boolean canCarry(Entity value) {
        return value.isAlive() && !value.isSpectator() && !value.isPassenger()
                && !value.isVehicle() && !value.noPhysics
                && !(value instanceof Player)
                && !(value instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon)
                && !(value instanceof net.minecraft.world.entity.boss.wither.WitherBoss)
                && value.getBbWidth() <= 3F && value.getBbHeight() <= 4F
                && (value instanceof net.minecraft.world.entity.LivingEntity
                || value instanceof ItemEntity
                || value instanceof CarriedBlockEntity
                || value instanceof PhysicalCubeEntity
                || value instanceof net.minecraft.world.entity.vehicle.boat.AbstractBoat
                || value instanceof net.minecraft.world.entity.vehicle.minecart.AbstractMinecart);
    }
    /** Lifts the block at the origin into a carried block entity, or returns null if it may not be taken. */
    public static CarriedBlockEntity takeBlock(ServerLevel world, Player player, BlockPos origin) {
        // The player must be able to build and interact here, the chunk must be loaded, the block
        // must be inside the world border, and its center must be within 6 blocks of the eye.
        if (!player.mayBuild() || player.isSpectator() || !world.hasChunkAt(origin)
                || !world.mayInteract(player, origin)
                || !world.getWorldBorder().isWithinBounds(origin)
                || player.getEyePosition().distanceToSqr(Vec3.atCenterOf(origin)) > 36D) return null;
        BlockState state = world.getBlockState(origin);
        String namespace = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(state.getBlock()).getNamespace();
        // Players without instabuild cannot lift blocks from these three namespaces; players with
        // it can.
        if (!player.getAbilities().instabuild
                && (namespace.equals("justify_portal_gun")
                || namespace.equals("justifylasers") || namespace.equals("justify_api")))
            return null;
        // Rejects air, unbreakable blocks (negative destroy speed), blocks holding fluid, two-part
        // doors and beds, and anything in the carry_blacklist block tag.
        if (state.isAir() || state.getDestroySpeed(world, origin) < 0F
                || !state.getFluidState().isEmpty()
                || state.hasProperty(net.minecraft.world.level.block.state.properties
                .BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.hasProperty(net.minecraft.world.level.block.state.properties
                .BlockStateProperties.BED_PART)
                // Double chests carry twin inventories; a single carrier cannot preserve both.
                || (state.hasProperty(net.minecraft.world.level.block.state.properties
                .BlockStateProperties.CHEST_TYPE)
                && state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.CHEST_TYPE)
                != net.minecraft.world.level.block.state.properties.ChestType.SINGLE)
                // Extended pistons and piston parts are not carried.
                || (state.hasProperty(net.minecraft.world.level.block.state.properties
                .BlockStateProperties.EXTENDED)
                && state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.EXTENDED))
                || state.getBlock() instanceof net.minecraft.world.level.block.piston.PistonHeadBlock
                || state.getBlock() instanceof net.minecraft.world.level.block.piston.MovingPistonBlock
                || state.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                net.draviria.justifylasers.platform.GameVersion.id("justify_portal_gun", "carry_blacklist"))))
            return null;
        // Locked containers, multiblock or inaccessible industrial machines, and large or
        // inaccessible solar concentrators stay in place.
        BlockEntity original = world.getBlockEntity(origin);
        if (original instanceof net.minecraft.world.level.block.entity.BaseContainerBlockEntity container
                && container.isLocked()) return null;
        if (original instanceof net.draviria.justifylasers.block.entity.IndustrialMachineBlockEntity machine
                && (machine.kind().multiblock() || !machine.canAccess(player))) return null;
        if (original instanceof net.draviria.justifylasers.block.entity.SolarConcentratorBlockEntity solar
                && (!solar.small() || !solar.canAccess(player))) return null;
        // An empty tag stands in when there is no block entity, so the saved-data checks below run
        // the same way either way.
        net.minecraft.nbt.CompoundTag data = original == null ? new net.minecraft.nbt.CompoundTag()
                : net.draviria.justifylasers.platform.GameVersion.saveBlockData(original);
        // Locked containers stay in place.
        if (data.contains("Lock") && !data.getStringOr("Lock", "").isEmpty()) return null;
        // Any non-empty lock compound also protects the block.
        if (!data.getCompoundOrEmpty("lock").isEmpty()) return null;
        // A block marked PrivateAccess with an Owner can be lifted only by that owner or by a
        // player with gamemaster permission.
        if (data.getBooleanOr("PrivateAccess", false)
                && data.read("Owner", net.minecraft.core.UUIDUtil.CODEC).isPresent()
                && !player.getUUID().equals(data.read("Owner", net.minecraft.core.UUIDUtil.CODEC).orElseThrow())
                && !player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER)) return null;
        // The carrier keeps the state, saved data, the lifter's UUID and the origin, and spawns at
        // the bottom center of the block.
        CarriedBlockEntity entity = new CarriedBlockEntity(
                net.draviria.justifylasers.registry.ModPortals.CARRIED_BLOCK, world);
        entity.payload(state, data, player.getUUID(), origin);
        entity.setPos(net.minecraft.world.phys.Vec3.atBottomCenterOf(origin));
        // Add the entity before removing the block. If the block cannot be cleared, discard
        // the carrier and restore the original block entity.
        if (!world.addFreshEntity(entity)) return null;
        world.removeBlockEntity(origin);
        if (!world.setBlock(origin, Blocks.AIR.defaultBlockState(), 19)) {
            entity.discard();
            // removeBlockEntity marked the original as removed, so clearRemoved runs before it is
            // put back.
            if (original != null) { original.clearRemoved(); world.setBlockEntity(original); }
            return null;
        }
        return entity;
    }
    public static void tick(ServerLevel world) {
        // Iterates over a copy, because release removes entries from the live map during the loop.
        for (Map.Entry<UUID, Held> link : Map.copyOf(held(world)).entrySet()) {
            ServerPlayer player = world.getServer().getPlayerList().getPlayer(link.getKey());
            Entity entity = link.getValue().find(world);
            if (player == null || player.level() != world || !player.isAlive()
                    || player.isSpectator() || !hasGun(player)
                    || entity == null || !canCarry(entity)
                    || !net.draviria.justifylasers.portal.PortalCarryMotion.withinReach(entity, player, 64D)) {
                // The link is dropped if the holder left, died, became a spectator or lost the
                // gun, or if the entity is gone, no longer carriable, or out of reach at 64. A
                // missing entity gives a null position, so no sound plays.
                release(world, link.getKey(), entity == null ? null : entity.position());
                continue;
            }
            // Keeps the entity at least 2.3 away, and wider ones farther: a width of 2 gives 3.25.
            double standoff = Math.max(2.3D, entity.getBbWidth() + 1.25D);
            // Physical cubes orient themselves toward the holder; other entities face along the view.
            if (entity instanceof PhysicalCubeEntity cube) cube.faceHolder(player);
            else {
                Vec3 direction = net.draviria.justifylasers.portal.PortalCarryMotion.direction(
                        entity, player, player.getViewVector(1F));
                // Yaw comes from atan2(-x, z) and pitch from asin(y), with y clamped to [-1, 1] so
                // rounding cannot make asin return NaN.
                entity.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
                entity.setXRot((float) -Math.toDegrees(Math.asin(Mth.clamp(direction.y, -1D, 1D))));
                if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
                    living.setYHeadRot(entity.getYRot()); living.setYBodyRot(entity.getYRot());
                }
            }
            // move positions the entity and returns that tick's movement, which is stored as the
            // momentum a TOGGLE drop will use. The entity's velocity is then cleared.
            Vec3 movement = net.draviria.justifylasers.portal.PortalCarryMotion.move(
                    entity, player, standoff, 0.1D);
            motion(world).put(entity.getUUID(), movement);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.fallDistance = 0D;
            entity.needsSync = true;
            if (entity instanceof ItemEntity item) item.setPickUpDelay(20);
        }
    }
    /**
     * Returns zero when the owner had no link or no movement was recorded. The entity, if still
     * found, loses its velocity and is removed from PortalCarryMotion's tracking.
     */
    private static Vec3 release(ServerLevel world, UUID owner, Vec3 position) {
        Held link = held(world).remove(owner);
        if (link == null) return Vec3.ZERO;
        Vec3 momentum = motion(world).remove(link.id);
        Entity entity = link.find(world);
        if (entity != null) {
            net.draviria.justifylasers.portal.PortalCarryMotion.forget(entity);
            entity.setDeltaMovement(Vec3.ZERO); entity.needsSync = true;
        }
        PortalNetwork.changed(world);
        if (position != null) PortalAudio.play(world, position, PortalAudio.Cue.RELEASE, 0.7F);
        return momentum == null ? Vec3.ZERO : momentum;
    }
    /**
     * Plays the grab-failed cue at the player's eye.
     */
    private static void fail(Player player) {
        PortalAudio.play(player.level(), player.getEyePosition(), PortalAudio.Cue.GRAB_FAILED, 0.8F);
    }
    private PortalCarry() {}
}
