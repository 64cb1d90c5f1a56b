/*
 * Turns contact with gel-painted block faces, and an entity's own gel coat, into velocity changes:
 * blue paint or coat 1 bounces, orange paint or coat 2 boosts horizontal speed. contact handles
 * movement clipped by collision, nativeContact handles contacts given as a point and normal, and
 * playerJump handles a jump press. contact and nativeContact store the new velocity in the
 * entity's State as pending, stamped with contactTick, and finish must run later in the same tick
 * to apply it. A pending value stamped on another tick is ignored, and crossed rotates it when the
 * entity passes a portal. read and write keep the coat in entity NBT.
 */
package net.draviria.justifylasers.gel;

import java.util.function.Consumer;
import java.util.function.Function;

import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.entity.CarriedBlockEntity;
import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.funnel.FunnelMotion;
import net.draviria.justifylasers.physics.RigidBodyWorld;
import net.draviria.justifylasers.portal.PortalCarry;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalTraversal;
import net.draviria.justifylasers.registry.ModGels;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GelMotion {
    /**
     * state() casts every entity to this interface, so any entity passed to these methods must
     * implement it or a ClassCastException follows.
     */
    public interface Carrier { State justifylasers$gelState(); }

    public static final class State {
        // 0 = uncoated, otherwise GelKind ordinal + 1
        public int coat;
        /**
         * Tick stamps start at -999 so cooldown checks such as tickCount - bounceTick >= 3 pass on
         * the very first contact.
         */
        int contactTick = -999, bounceTick = -999, appliedTick = -999, boostTick = -999;
        boolean speedSound;
        /**
         * Horizontal speed carried between boosted ticks so acceleration accumulates.
         */
        double speed;
        /**
         * bounceNormal keeps the last bounce direction for the wall-to-wall check in contact.
         */
        Vec3 pending, bounceNormal;
        boolean jumpHeld;
        int jumpInputTick = -999;
    }
    /**
     * Static hook whose default does nothing.
     */
    public static Consumer<Player> sampleInput = p -> {};

    /**
     * Stores the jump key together with the tick it arrived, so jumping() can let it expire.
     */
    public static void input(Player player, boolean jump) {
        var state = state(player);
        state.jumpHeld = jump;
        state.jumpInputTick = player.tickCount;
    }
    /**
     * A held jump counts for only 15 ticks after the last input: input at tick 100 stays valid
     * through tick 115, then reads false even while jumpHeld is still true.
     */
    public static boolean jumping(Player player) {
        var state = state(player);
        return state.jumpHeld && player.tickCount - state.jumpInputTick <= 15;
    }
    /**
     * A player bounces when jumping or moving at least 0.35 blocks per tick; squared lengths are
     * compared.
     */
    public static boolean playerRepulsion(Vec3 velocity, boolean jump) { return jump || velocity.lengthSqr() >= .35 * .35; }
    /**
     * Player steering direction for propulsion; with the default zero vector propulsion finds no
     * input and sets speed to 0.
     */
    public static Function<Player, Vec3> controls = p -> Vec3.ZERO;
    public static State state(Entity e) { return ((Carrier) e).justifylasers$gelState(); }
    public static int coating(Entity e) { return state(e).coat; }
    public static void coat(Entity e, GelKind kind) {
        // Gel blobs, removed entities and carried blocks whose block state the surface policy
        // rejects are never coated.
        if (e instanceof GelBlobEntity || e.isRemoved() || e instanceof CarriedBlockEntity block && !GelSurfacePolicy.allows(block.blockState())) return;
        if (e instanceof Player && !PortalConfig.get(e.level()).gelCoatsPlayers) { state(e).coat = 0; return; }
        int old = state(e).coat;
        // Cleansing stores 0 and every other kind stores ordinal + 1; a physics cube is woken only
        // when the value actually changed.
        state(e).coat = kind == GelKind.CLEANSING ? 0 : kind.ordinal() + 1;
        GelNetwork.trackCoat(e);
        if (old != state(e).coat && e instanceof PhysicalCubeEntity cube) RigidBodyWorld.wake(cube);
        if (kind == GelKind.REPULSION && e instanceof TurretEntity turret) turret.repulsionBounce();
    }
    /**
     * Clamps the stored value to 0–4 and drops coat 3; on the server a player's coat is also
     * dropped when config forbids coating players. Only a nonzero coat is registered with
     * GelNetwork.
     */
    public static void read(Entity e, CompoundTag n) { state(e).coat = Mth.clamp(n.getIntOr("JustifyGel", 0), 0, 4); if (state(e).coat == 3 || !e.level().isClientSide() && e instanceof Player && !PortalConfig.get(e.level()).gelCoatsPlayers) state(e).coat = 0; if (state(e).coat != 0) GelNetwork.trackCoat(e); }
    /**
     * Writes nothing for coat 0, which read restores through its default of 0.
     */
    public static void write(Entity e, CompoundTag n) { if (state(e).coat != 0) n.putInt("JustifyGel", state(e).coat); }
    /**
     * On the client only non-players and the locally controlled player qualify; riding, held,
     * dead, spectating, no-physics entities, blobs and cubes with a holder never do.
     */
    private static boolean eligible(Entity e) { return ModGels.BLOB != null && e.isAlive() && !e.isSpectator() && !e.noPhysics && !(e instanceof GelBlobEntity) && !e.isPassenger() && !PortalCarry.isHeld(e) && !(e instanceof PhysicalCubeEntity cube && cube.holder() != null) && (!e.level().isClientSide() || !(e instanceof Player) || PortalTraversal.locallyControlled.test(e)); }

    /**
     * requested is the movement asked for and accepted what collision left; their difference shows
     * which axes were blocked.
     */
    public static void contact(Entity entity, Vec3 requested, Vec3 accepted) {
        if (!eligible(entity) || FunnelMotion.supported(entity)) return;
        var state = state(entity);
        // Water strips the coat and skips all gel effects.
        if (entity.isInWater()) { state.coat = 0; return; }
        // Shifted by accepted so paint is tested where the entity ends up this tick.
        var box = entity.getBoundingBox().move(accepted);
        var paint = GelNetwork.paint(entity.level()); boolean bounce = false, burst = false; Direction surface = Direction.UP; Vec3 bounceNormal = null; double bounceScore = 0;
        if (box.getSize() > 8) return;
        // Scans every block within 1.1 of the box, because painted faces of neighbouring blocks
        // can touch it.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX - 1.1, box.minY - 1.1, box.minZ - 1.1), BlockPos.containing(box.maxX + 1.1, box.maxY + 1.1, box.maxZ + 1.1))) {
            var chunk = paint.chunk(ChunkPos.pack(p)); if (chunk == null) continue;
            for (GelPaint.Coating c : chunk.at(p)) { var face = c.face(); if (!GelBridgeSurface.valid(entity.level(), c)) continue;
                // Orange only counts on faces whose normal points mostly upward (y above 0.55).
                if (c.orange() != 0 && face.normal().y > .55 && face.overlaps(box, c.orange(), .08)) burst = true;
                if (c.blue() != 0 && face.overlaps(box, c.blue(), .065)) {
                    // score is how fast the entity moved into the face; blocked requires collision
                    // to have cut motion along the face normal, so brushing paint alone does not
                    // bounce. The face with the highest score wins.
                    double score = -requested.dot(face.normal());
                    boolean blocked = Math.abs(requested.subtract(accepted).dot(face.normal())) > 1e-6;
                    if (blocked && score > bounceScore) { bounce = true; surface = face.side(); bounceNormal = face.normal(); bounceScore = score; }
                }
            }
        }
        Vec3 response = requested.subtract(accepted);
        // a blue-coated entity bounces off whatever blocked its movement, along the dominant blocked axis
        if (state.coat == 1 && response.lengthSqr() > 1e-9 && !bounce) {
            bounce = true;
            // Picks the face opposite the largest blocked component: requested (0,-0.5,0.1) with
            // accepted (0,0,0.1) gives response (0,-0.5,0), so surface is UP.
            surface = Math.abs(response.y) >= Math.max(Math.abs(response.x), Math.abs(response.z)) ? response.y < 0 ? Direction.UP : Direction.DOWN
                    : Math.abs(response.x) > Math.abs(response.z) ? response.x < 0 ? Direction.EAST : Direction.WEST : response.z < 0 ? Direction.SOUTH : Direction.NORTH;
        }
        // An orange-coated entity bursts on landing: it was falling and collision raised its
        // vertical movement.
        if (state.coat == 2 && requested.y < 0 && accepted.y > requested.y + 1e-6) burst = true;
        // A painted face normal takes priority over the axis-derived one; with no bounce the
        // normal is zero.
        var normal = bounce ? bounceNormal != null ? bounceNormal : Vec3.atLowerCornerOf(surface.getUnitVec3i()) : Vec3.ZERO;
        // A player meeting a wall opposite its last bounce normal (dot below -0.5), as between two
        // facing walls, may bounce again before the 3-tick cooldown ends.
        boolean newSurface = entity instanceof Player && entity.tickCount > state.bounceTick && state.bounceNormal != null && Math.abs(normal.y) < .1 && normal.dot(state.bounceNormal) < -.5;
        // The longer of requested movement and current velocity is the one reflected.
        var bounceVelocity = requested.lengthSqr() > entity.getDeltaMovement().lengthSqr() ? requested : entity.getDeltaMovement();
        // Players skip the bounce while sneaking, or when neither jumping nor fast enough for
        // playerRepulsion; other entities are always ready.
        boolean playerReady = !(entity instanceof Player player && (player.isShiftKeyDown() || !playerRepulsion(bounceVelocity, jumping(player))));
        if (bounce && (entity.tickCount - state.bounceTick >= 3 || newSurface) && playerReady) {
            GelAudio.motion(entity, GelAudio.Cue.BOUNCE);
            var config = GelNetwork.config(entity.level());
            state.pending = entity instanceof Player player
                    ? playerBounce(bounceVelocity, normal, config, player.fallDistance, PlayerGravity.acceleration(player))
                    : bounce(bounceVelocity, normal, config);
            // Stamping contactTick lets finish apply pending this tick; bounceTick starts the
            // cooldown.
            state.bounceTick = entity.tickCount; state.bounceNormal = normal; state.contactTick = entity.tickCount; entity.fallDistance = 0;
            if (entity instanceof TurretEntity turret) turret.repulsionBounce();
        }
        else if (burst) {
            Vec3 motion = entity.getDeltaMovement();
            // Zeroes velocity on each axis collision clipped, so the boost does not push into the
            // obstacle.
            Vec3 applied = new Vec3(Math.abs(requested.x - accepted.x) > 1e-6 ? 0 : motion.x,
                    Math.abs(requested.y - accepted.y) > 1e-6 ? 0 : motion.y,
                    Math.abs(requested.z - accepted.z) > 1e-6 ? 0 : motion.z);
            propulsion(entity, state, entity instanceof Player ? requested : applied, Math.max(requested.horizontalDistance(), motion.horizontalDistance()));
        }
    }

    /**
     * The coat alone sets the initial bounce and burst; paint is sampled only around the contact
     * point, whose box has zero size.
     */
    public static void nativeContact(Entity entity, Vec3 velocity, Vec3 position, Vec3 normal) {
        if (!eligible(entity) || FunnelMotion.supported(entity)) return;
        var state = state(entity);
        if (entity.isInWater()) { state.coat = 0; return; }
        // Non-finite or near-zero normals are rejected before normalizing.
        double length = normal.lengthSqr(); if (!Double.isFinite(length) || length < 1e-12) return;
        normal = normal.scale(1 / Math.sqrt(length));
        double impact = -velocity.dot(normal);
        boolean bounce = state.coat == 1, burst = state.coat == 2 && normal.y > .55; Vec3 bounceNormal = null; double bounceImpact = Double.NEGATIVE_INFINITY;
        var paint = GelNetwork.paint(entity.level()); var contactBox = new AABB(position, position);
        for (var pos : BlockPos.betweenClosed(BlockPos.containing(position.add(-1.1, -1.1, -1.1)), BlockPos.containing(position.add(1.1, 1.1, 1.1)))) {
            var chunk = paint.chunk(ChunkPos.pack(pos)); if (chunk == null) continue;
            // Only paint facing within 60 degrees of the contact normal (dot at least 0.5) counts.
            for (var coating : chunk.at(pos)) { var face = coating.face(); if (!GelBridgeSurface.valid(entity.level(), coating) || face.normal().dot(normal) < .5) continue;
                if (coating.blue() != 0 && face.overlaps(contactBox, coating.blue(), .065)) { bounce = true; double score = -velocity.dot(face.normal()); if (score > bounceImpact) { bounceImpact = score; bounceNormal = face.normal(); } }
                burst |= normal.y > .55 && face.normal().y > .55 && coating.orange() != 0 && face.overlaps(contactBox, coating.orange(), .08);
            }
        }
        // The strongest blue face replaces the contact normal and impact.
        if (bounceNormal != null) { normal = bounceNormal; impact = bounceImpact; }
        // A bounce needs motion into the surface, the 3-tick cooldown and no sneaking; otherwise a
        // burst runs only if the entity is not moving away.
        if (bounce && impact > 1e-6 && entity.tickCount - state.bounceTick >= 3 && !(entity instanceof Player player && player.isShiftKeyDown())) {
            GelAudio.motion(entity, GelAudio.Cue.BOUNCE);
            state.pending = bounce(velocity, normal, GelNetwork.config(entity.level())); state.bounceTick = entity.tickCount; state.contactTick = entity.tickCount; entity.fallDistance = 0;
            if (entity instanceof TurretEntity turret) turret.repulsionBounce();
        } else if (burst && impact >= -1e-6)
            propulsion(entity, state, entity.getDeltaMovement(), entity.getDeltaMovement().horizontalDistance());
    }
    private static void propulsion(Entity entity, State state, Vec3 motion, double horizontal) {
        // Flying players never get a boost.
        if (entity instanceof Player player && player.getAbilities().flying) return;
        // One boost or bounce per tick, so several contacts in a tick add acceleration once.
        if (entity.tickCount == state.boostTick || entity.tickCount == state.bounceTick) return;
        // Living non-players steer by strafe and forward input rotated by yaw; other entities have
        // no input.
        Vec3 movement = entity instanceof Player player ? controls.apply(player) : entity instanceof LivingEntity living ? new Vec3(living.xxa, 0, living.zza).yRot((float)Math.toRadians(-entity.getYRot())) : Vec3.ZERO;
        // A non-player without steering only coasts via passivePropulsion; physics cubes just get
        // their ticks stamped with no new velocity.
        if (!(entity instanceof Player) && movement.horizontalDistanceSqr() < 1e-7) {
            if (!(entity instanceof PhysicalCubeEntity)) state.pending = passivePropulsion(motion, GelNetwork.config(entity.level()));
            state.boostTick = entity.tickCount; state.contactTick = entity.tickCount; return;
        }
        if (!state.speedSound) { state.speedSound = true; GelAudio.motion(entity, GelAudio.Cue.SPEED_ENTER); }
        if (movement.horizontalDistanceSqr() > 1e-7) {
            var direction = new Vec3(movement.x, 0, movement.z).normalize();
            var config = GelNetwork.config(entity.level());
            // After a gap of more than 2 ticks the stored speed restarts from current horizontal
            // speed; otherwise it carries over.
            state.speed = entity.tickCount - state.boostTick > 2 ? horizontal : state.speed;
            // Adds acceleration/400 per tick, capped at speed/20 (per-second values in 20 ticks
            // per second). With speed 10 and acceleration 20 the cap is 0.5 and the step 0.05, so
            // 0.2 reaches 0.5 after six boosted ticks.
            state.speed = Math.min(config.gelPropulsionSpeed / 20.0, Math.max(horizontal, state.speed) + config.gelPropulsionAcceleration / 400.0);
            // Vertical velocity is kept; only horizontal direction and speed change.
            state.pending = new Vec3(direction.x * state.speed, entity.getDeltaMovement().y, direction.z * state.speed);
            state.contactTick = entity.tickCount;
        } else state.speed = 0;
        state.boostTick = entity.tickCount;
    }
    public static Vec3 bounce(Vec3 motion, Vec3 normal) { return bounce(motion, normal, PortalConfig.get()); }
    /**
     * Defaults to no fall distance and gravity 0.08.
     */
    public static Vec3 bounce(Vec3 motion, Vec3 normal, PortalConfig config) { return bounce(motion, normal, config, 0, 0.08); }
    public static void playerJump(Player player) {
        if (!eligible(player) || player.getAbilities().flying || player.isShiftKeyDown() || FunnelMotion.supported(player)) return;
        var state = state(player);
        if (player.tickCount - state.bounceTick < 3) return;
        var box = player.getBoundingBox();
        // Standing is detected by probing 0.08 below a slightly shrunk box for a block collision.
        boolean coated = state.coat == 1 && player.level().getBlockCollisions(player, box.deflate(1e-5).move(0, -.08, 0)).iterator().hasNext();
        var paint = GelNetwork.paint(player.level());
        // The scan spans 1.1 below to 0.1 above the feet.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX - 1, box.minY - 1.1, box.minZ - 1), BlockPos.containing(box.maxX + 1, box.minY + .1, box.maxZ + 1))) {
            var chunk = paint.chunk(ChunkPos.pack(pos)); if (chunk == null) continue;
            for (var coating : chunk.at(pos)) if (coating.blue() != 0 && coating.face().normal().y > .55 && GelBridgeSurface.valid(player.level(), coating) && coating.face().overlaps(box, coating.blue(), .08)) coated = true;
        }
        if (!coated) return;
        var normal = new Vec3(0, 1, 0);
        var bounced = playerBounce(player.getDeltaMovement(), normal, GelNetwork.config(player.level()), 0, PlayerGravity.acceleration(player));
        // Applied at once rather than through pending, which is cleared so finish cannot overwrite
        // it this tick.
        state.pending = null; player.setDeltaMovement(bounced); state.bounceTick = player.tickCount; state.bounceNormal = normal; state.contactTick = player.tickCount; player.fallDistance = 0;
        GelAudio.motion(player, GelAudio.Cue.BOUNCE);
    }

    /**
     * Damps horizontal motion by 1.5% per call and stops it below 0.005; vertical passes through.
     * (0.2,-0.1,0) becomes (0.197,-0.1,0); a non-finite speed gives zero.
     */
    public static Vec3 passivePropulsion(Vec3 motion, PortalConfig config) {
        double speed = motion.horizontalDistance();
        if (!Double.isFinite(speed)) return Vec3.ZERO;
        if (speed < .005) return new Vec3(0, motion.y, 0);
        return new Vec3(motion.x * .985, motion.y, motion.z * .985);
    }
    public static Vec3 playerBounce(Vec3 motion, Vec3 normal, PortalConfig config, double fallDistance, double gravity) {
        var bounced = bounce(motion, normal, config, fallDistance, gravity);
        // Off walls (normal.y magnitude under 0.1) vertical speed is raised to at least the jump
        // speed, so wall bounces also lift.
        if (Math.abs(normal.y) < .1) {
            double jump = GelPhysics.jumpSpeed(config.gelRepulsionJumpHeight, gravity);
            bounced = new Vec3(bounced.x, Math.max(bounced.y, jump), bounced.z);
        }
        return bounced.lengthSqr() > 64 * 64 ? bounced.normalize().scale(64) : bounced;
    }
    /**
     * Gravity comes from config.playerGravity divided by 400.
     */
    public static Vec3 bounce(Vec3 motion, Vec3 normal, PortalConfig config, double fallDistance) { return bounce(motion, normal, config, fallDistance, config.playerGravity / 400.0); }
    public static Vec3 bounce(Vec3 motion, Vec3 normal, PortalConfig config, double fallDistance, double gravity) {
        // into is the component along the normal and slide the tangential rest, which the bounce
        // keeps.
        double into = motion.dot(normal); var slide = motion.subtract(normal.scale(into)); double peak = GelPhysics.jumpSpeed(config.gelRepulsionJumpHeight, gravity), horizontal = 64.0;
        // On floors a fall higher than the configured jump height sets peak from the fall height,
        // capped at 1024.
        if (normal.y > .9 && fallDistance > config.gelRepulsionJumpHeight) peak = Math.max(peak, GelPhysics.jumpSpeed(Math.min(1024, fallDistance), gravity));
        // Leaves along the normal at peak (72.2% of it for walls and ceilings) or the incoming
        // speed if larger: motion (0.2,-0.5,0) on a floor with peak 0.6 gives (0.2,0.6,0).
        var result = slide.add(normal.scale(Math.max(normal.y > 0 ? peak : peak * .722222, Math.abs(into))));
        return result.lengthSqr() > horizontal * horizontal ? result.normalize().scale(horizontal) : result;
    }
    /**
     * Slippery while orange-coated and for the boost tick and the one after.
     */
    public static boolean slippery(Entity e) { return coating(e) == 2 || e.tickCount - state(e).boostTick <= 1; }
    public static void finish(Entity e) {
        if (ModGels.BLOB == null) return;
        var s = state(e);
        if (!e.level().isClientSide() && e instanceof Player && !PortalConfig.get(e.level()).gelCoatsPlayers) s.coat = 0;
        // The exit cue plays once more than 3 ticks pass without a boost.
        if (s.speedSound && e.tickCount - s.boostTick > 3) { s.speedSound = false; GelAudio.motion(e, GelAudio.Cue.SPEED_EXIT); }
        // Pending is applied only when stamped this tick, so a value left from an earlier contact
        // never fires; a flying player bounced this tick is marked off the ground.
        if (s.pending != null && s.contactTick == e.tickCount) { e.setDeltaMovement(s.pending); e.fallDistance = 0; s.appliedTick = e.tickCount; if (e instanceof Player p && p.getAbilities().flying && s.bounceTick == e.tickCount) p.setOnGround(false); }
        // Water clears the coat at once; rain only on every tenth tick.
        if (e.isInWater() || e.isInWaterOrRain() && e.tickCount % 10 == 0) s.coat = 0;
    }
    /**
     * Clearing pending after finish means a later finish in the same tick finds nothing to apply.
     */
    public static void finishNative(Entity entity) { finish(entity); state(entity).pending = null; }
    public static boolean cushions(Entity e) {
        if (ModGels.BLOB == null || e instanceof Player p && p.isShiftKeyDown()) return false;
        // True on the bounce tick and the tick after.
        var s = state(e); if (s.bounceTick == e.tickCount || s.bounceTick == e.tickCount - 1) return true;
        if (s.coat == 1 && e.onGround()) return true;
        // Boxes with average edge above 8 skip the paint scan.
        var b = e.getBoundingBox(); if (b.getSize() > 8) return false;
        // An empty paint store skips the scan.
        var paint = GelNetwork.paint(e.level()); if (paint.size() == 0) return false;
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(b.minX - 1.1, b.minY - 1.1, b.minZ - 1.1), BlockPos.containing(b.maxX + 1.1, b.minY + 1.1, b.maxZ + 1.1))) {
            var chunk = paint.chunk(ChunkPos.pack(p)); if (chunk == null) continue;
            for (GelPaint.Coating c : chunk.at(p)) if (c.blue() != 0 && c.face().normal().y > .55 && GelBridgeSurface.valid(e.level(), c) && c.face().overlaps(b, c.blue(), .08)) return true;
        }
        return false;
    }
    public static void crossed(Entity e, PortalFrame source, PortalFrame destination) {
        if (e instanceof GelBlobEntity blob) blob.portalCrossed();
        // A pending velocity stamped this tick is rotated from the source frame into the
        // destination frame before finish applies it.
        var s = state(e); if (s.pending != null && s.contactTick == e.tickCount) s.pending = source.transformVector(destination, s.pending);
    }

    private GelMotion() {}
}
