/*
 * A thrown gel blob that flies under gel gravity, is smoothed on clients, and ends by coating an
 * entity or splashing onto a surface. On the server, each tick applies gravity-driven motion. The
 * blob is discarded if it goes too long without support or lives too long, and also if it falls
 * below the world, leaves loaded chunks or touches fluid. contact receives the requested movement
 * and the collision-limited movement. It splashes on the nearest entity in the path, otherwise on
 * the blocked face. Kind, radius and a portal-transit counter are synced, and a counter change
 * makes clients snap instead of interpolating across the jump.
 */
package net.draviria.justifylasers.loader.forge.entity;

import java.util.Optional;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.funnel.FunnelMotion;
import net.draviria.justifylasers.loader.forge.gel.GelBridgeSurface;
import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.gel.GelMotion;
import net.draviria.justifylasers.loader.forge.gel.GelNetwork;
import net.draviria.justifylasers.loader.forge.gel.GelPhysics;
import net.draviria.justifylasers.loader.forge.platform.CubeEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GelBlobEntity extends CubeEntity {
	private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(GelBlobEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(GelBlobEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * Only changes to this counter matter: each change reaches clients through onSyncedDataUpdated
	 * and forces a snap.
	 */
	private static final EntityDataAccessor<Integer> TRANSIT = SynchedEntityData.defineId(GelBlobEntity.class, EntityDataSerializers.INT);
	/**
	 * target is the newest position received from the server. lastSample is the previous one, and
	 * null means the next sample cannot yield a velocity estimate.
	 */
	private Vec3 target = Vec3.ZERO, lastSample;
	private Vec3 sampleVelocity = Vec3.ZERO;
	/**
	 * sampleTick stays -1 until the first sample arrives, steps counts remaining interpolation
	 * steps, and freeTicks counts consecutive ticks without funnel support.
	 */
	private int sampleTick = -1, visualResetTick, steps, freeTicks;
	private boolean snapNext;
	private UUID thrower;
	private int ignoreThrowerUntil;
	public BlockPos source = BlockPos.ZERO;

	public GelBlobEntity(EntityType<? extends GelBlobEntity> type, Level world) {
		super(type, world);
		blocksBuilding = false;
	}

	@Override
	protected void defineTrackedData(TrackedValues v) {
		v.add(KIND, 0);
		v.add(RADIUS, 0.24f);
		v.add(TRANSIT, 0);
	}

	public GelKind kind() {
		return GelKind.byId(entityData.get(KIND));
	}

	public float radius() {
		return entityData.get(RADIUS);
	}

	public float collisionRadius() {
		// Capped at 0.32 so large blobs (radius up to 4) keep a small physics box; contact adds
		// the rest of the radius back when testing entity hits.
		return Math.min(0.32f, radius());
	}

	public void configure(GelKind kind, float radius, BlockPos source) {
		entityData.set(KIND, kind.ordinal());
		entityData.set(RADIUS, Mth.clamp(radius, 0.08f, 4.0f));
		this.source = source.immutable();
	}

	public void ignoreThrower(Entity owner) {
		if (owner == null) return;
		thrower = owner.getUUID();
		// For 12 ticks after a throw, contact ignores the thrower so the blob does not hit it at
		// launch.
		ignoreThrowerUntil = tickCount + 12;
	}

	public void portalCrossed() {
		// The server bumps the counter so clients learn of the jump, and a client marks its next
		// sample to snap. Clearing lastSample stops a velocity estimate from spanning the portal.
		if (!level().isClientSide) entityData.set(TRANSIT, entityData.get(TRANSIT) + 1);
		else snapNext = true;
		lastSample = null;
		sampleVelocity = Vec3.ZERO;
		visualResetTick = tickCount;
	}

	public Vec3 visualVelocity() {
		return level().isClientSide && sampleTick >= 0 ? sampleVelocity : getDeltaMovement();
	}

	public float visualTrailTicks(float delta) {
		return Math.max(0, tickCount - visualResetTick + delta);
	}

	public EntityDimensions getDimensions(Pose pose) {
		// Can run before synced data exists during construction, so a fixed 0.2 radius is used
		// then.
		float r = entityData == null ? 0.2f : collisionRadius();
		return EntityDimensions.scalable(r * 2f, r * 2f);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
		super.onSyncedDataUpdated(data);
		if (RADIUS.equals(data)) refreshDimensions();
		if (TRANSIT.equals(data)) {
			snapNext = true;
			lastSample = null;
			sampleVelocity = Vec3.ZERO;
			visualResetTick = tickCount;
			// A sample already taken this tick was the post-portal position, so the client jumps
			// to it at once.
			if (level().isClientSide && sampleTick == tickCount) {
				setPos(target);
				xo = target.x;
				yo = target.y;
				zo = target.z;
				steps = 0;
			}
		}
	}

	@Override
	protected void interpolate(double x, double y, double z, float yaw, float pitch, int n) {
		target = new Vec3(x, y, z);
		// Ticks since the previous sample, clamped to 1..6, or 2 before any sample. For example,
		// samples at ticks 10 and 13 give an interval of 3, and velocity becomes the position
		// difference divided by 3.
		int interval = sampleTick < 0 ? 2 : Math.max(1, Math.min(6, tickCount - sampleTick));
		boolean snap = snapNext || GelPhysics.needsSnap(position(), target, getDeltaMovement(), interval);
		sampleVelocity = !snap && lastSample != null ? target.subtract(lastSample).scale(1.0 / interval) : getDeltaMovement();
		lastSample = target;
		sampleTick = tickCount;
		// Interpolation always takes one or two steps, whatever n the caller requests.
		steps = Math.max(1, Math.min(2, n));
		if (snap) {
			setPos(target);
			xo = x;
			yo = y;
			zo = z;
			steps = 0;
			snapNext = false;
			visualResetTick = tickCount;
		}
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide) {
			GelNetwork.track(this);
			if (steps > 0) {
				// With 2 steps the blob moves halfway now and reaches target next tick.
				setPos(position().lerp(target, 1.0 / steps));
				steps--;
			} else if (sampleTick >= 0 && tickCount - sampleTick <= 4 && !snapNext) {
				sampleVelocity = GelPhysics.velocity(sampleVelocity, GelNetwork.config(level()).gelGravity);
				setPos(position().add(sampleVelocity));
			}
			return;
		}
		freeTicks = FunnelMotion.supported(this) ? 0 : freeTicks + 1;
		// Limits: 1200 unsupported ticks, 3600 ticks of life, 8 blocks below the minimum build
		// height, or an unloaded chunk.
		if (freeTicks > 1200 || tickCount > 3600 || getY() < level().getMinBuildHeight() - 8 || !level().hasChunkAt(blockPosition())) {
			discard();
			return;
		}
		GelNetwork.track(this);
		if (!isInWater() && level().getFluidState(blockPosition()).isEmpty()) {
			Vec3 v = GelPhysics.velocity(getDeltaMovement(), GelNetwork.config(level()).gelGravity);
			setDeltaMovement(v);
			move(MoverType.SELF, v);
			// Fall distance is reset so the blob never accumulates it.
			fallDistance = 0;
			return;
		}
		// Any fluid ends the blob, and cleansing gel washes an area half a block around it first.
		if (kind() == GelKind.CLEANSING) GelNetwork.wash((ServerLevel) level(), getBoundingBox().inflate(0.5));
		discard();
	}

	public boolean contact(Vec3 requested, Vec3 allowed) {
		// Returns true when the blob is used up. On clients it only reports whether the blob is
		// already removed.
		if (!(level() instanceof ServerLevel w) || isRemoved()) return isRemoved();
		Vec3 center = getBoundingBox().getCenter();
		Vec3 end = center.add(allowed);
		Entity entity = null;
		double closest = Double.POSITIVE_INFINITY;
		// The swept box is widened by the radius beyond the collision box, plus a margin, so hits
		// use the full blob size.
		for (Entity other : w.getEntities(this, getBoundingBox().expandTowards(allowed)
			.inflate(radius() - collisionRadius() + 0.05),
			e -> e.isAlive() && !e.isSpectator() && !(e instanceof GelBlobEntity)
				&& (tickCount >= ignoreThrowerUntil || !e.getUUID().equals(thrower)))) {
			AABB box = other.getBoundingBox().inflate(radius() + 0.005);
			Optional<Vec3> hit = box.contains(center) ? Optional.of(center) : box.clip(center, end);
			if (hit.isPresent()) {
				double d = center.distanceToSqr(hit.get());
				if (d < closest) {
					closest = d;
					entity = other;
				}
			}
		}
		if (entity != null) {
			GelMotion.coat(entity, kind());
			// The splash point is moved along allowed by the fraction sqrt(closest)/|allowed|. For
			// example, a hit 1 block into a 2-block move gives sqrt(1/4) = 0.5. A near-zero move
			// uses the centre.
			GelNetwork.splash(w, kind(), center.add(allowed.scale(allowed.lengthSqr() < 1.0e-10 ? 0 :
				Math.min(1, Math.sqrt(closest / allowed.lengthSqr())))), allowed.normalize().reverse(), radius(), false);
			discard();
			return true;
		}
		// Movement removed by collision shows which face blocked the blob, checked in the order y,
		// x, z. For example, lost.y = -0.3 means the blob landed on a floor facing UP.
		Vec3 lost = requested.subtract(allowed);
		Direction normal = null;
		if (Math.abs(lost.y) > 1.0e-6) normal = lost.y < 0 ? Direction.UP : Direction.DOWN;
		else if (Math.abs(lost.x) > 1.0e-6) normal = lost.x < 0 ? Direction.EAST : Direction.WEST;
		else if (Math.abs(lost.z) > 1.0e-6) normal = lost.z < 0 ? Direction.SOUTH : Direction.NORTH;
		// Nothing was blocked, so there is no surface hit and the blob keeps flying.
		if (normal == null) return false;
		Vec3 n = Vec3.atLowerCornerOf(normal.getNormal());
		// The contact point lies on the surface, one collision radius beyond the end centre
		// against the normal.
		Vec3 point = end.subtract(n.scale(collisionRadius()));
		// The bridge ray reaches 1.8 collision radii past the requested end. A bridge hit near the
		// end replaces both point and normal.
		GelBridgeSurface.Hit bridge = GelBridgeSurface.ray(w, center, center.add(requested).add(requested.normalize().scale(collisionRadius() * 1.8)));
		if (bridge != null && bridge.point().distanceToSqr(end) < Math.pow(collisionRadius() * 1.8 + 0.1, 2)) {
			point = bridge.point();
			n = bridge.face().normal();
		}
		GelNetwork.splash(w, kind(), point, n, radius(), true, getDeltaMovement());
		discard();
		return true;
	}

	protected void addAdditionalSaveData(CompoundTag n) {
		n.putInt("GelKind", kind().ordinal());
		n.putFloat("Radius", radius());
		n.putInt("Life", tickCount);
		n.putInt("FreeTicks", freeTicks);
		n.putLong("Source", source.asLong());
	}

	protected void readAdditionalSaveData(CompoundTag n) {
		configure(GelKind.byId(n.getInt("GelKind")), n.getFloat("Radius"), BlockPos.of(n.getLong("Source")));
		// Loaded ages are clamped to the same limits tick uses for discarding.
		tickCount = Mth.clamp(n.getInt("Life"), 0, 3600);
		freeTicks = Mth.clamp(n.getInt("FreeTicks"), 0, 1200);
	}
}
