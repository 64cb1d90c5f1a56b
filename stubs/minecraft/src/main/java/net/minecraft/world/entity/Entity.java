// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only the members the program calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps position, motion, riding and removal in plain fields and gives fixed answers for flags
 * such as sprinting and invisibility, which the game keeps in synched entity data.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float yRot, xRot;
    private boolean onGround, noGravity;
    private RemovalReason removalReason;
    private Component customName;
    private int remainingFireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected final SynchedEntityData entityData;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    public int tickCount;
    public boolean noPhysics, horizontalCollision, verticalCollision, hurtMarked, blocksBuilding, needsSync;
    public double fallDistance;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
    }

    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    /**
     * Builds a new DamageSources on every call, where the game returns the one its level holds.
     */
    public DamageSources damageSources() { return new DamageSources(registryAccess()); }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    // Position, rotation, motion and bounds

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return blockPosition; }

    public int getBlockX() { return blockPosition.getX(); }

    public int getBlockY() { return blockPosition.getY(); }

    public int getBlockZ() { return blockPosition.getZ(); }

    public ChunkPos chunkPosition() { return ChunkPos.containing(blockPosition); }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void snapTo(double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
        setOldPosAndRot();
    }

    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }

    public void setOldPosAndRot() {
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() { return yRot; }

    /** The yaw between the last tick's and this tick's, partialTick of the way. */
    public float getYRot(float partialTick) { return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot); }

    public float getXRot() { return xRot; }

    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot); }

    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }

    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Mth.clamp(xRot % 360.0F, -90.0F, 90.0F); }

    public void setYHeadRot(float yaw) {
    }

    public void setYBodyRot(float yaw) {
    }

    public Direction getDirection() {
        double yaw = Math.toRadians(yRot);
        return Direction.getApproximateNearest(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    public Direction getHorizontalDirection() { return getDirection(); }

    /**
     * Ignores partialTick and uses this tick's rotation, unlike the game, which interpolates from
     * the last tick's.
     */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot), cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    public double getEyeY() { return getY() + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + getEyeHeight(), Mth.lerp(partialTick, zo, getZ()));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void addDeltaMovement(Vec3 motion) { setDeltaMovement(deltaMovement.add(motion)); }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB box) { bb = box; }

    public final AABB makeBoundingBox() { return makeBoundingBox(position); }

    protected AABB makeBoundingBox(Vec3 pos) { return getDimensions(Pose.STANDING).makeBoundingBox(pos); }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        dimensions = getDimensions(Pose.STANDING);
        setBoundingBox(makeBoundingBox());
    }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    protected double getDefaultGravity() { return 0.0; }

    public double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0) setDeltaMovement(deltaMovement.add(0.0, -gravity, 0.0));
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // Ticking and movement

    public void tick() {
        baseTick();
    }

    /**
     * Only stores the old position, counts fire down and discards the entity below the world; the
     * game's version also burns it, handles lava and portals, and updates its fluid state here.
     */
    public void baseTick() {
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (getY() < level.getMinY() - 64) onBelowWorld();
        tickCount++;
    }

    protected void onBelowWorld() {
        discard();
    }

    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = verticalCollision = false;
            return;
        }
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > 1.0E-7) setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        boolean xBlocked = Math.abs(movement.x - allowed.x) > 1.0E-5, zBlocked = Math.abs(movement.z - allowed.z) > 1.0E-5;
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = movement.y != allowed.y;
        onGround = verticalCollision && movement.y < 0.0;
        checkFallDamage(allowed.y, onGround);
        Vec3 motion = getDeltaMovement();
        if (horizontalCollision) setDeltaMovement(xBlocked ? 0.0 : motion.x, motion.y, zBlocked ? 0.0 : motion.z);
        // Always stops vertical motion on a vertical collision; the game lets the block below
        // decide, so slime blocks and beds can bounce the entity.
        if (verticalCollision) setDeltaMovement(getDeltaMovement().multiply(1.0, 0.0, 1.0));
        checkInsideBlocks();
    }

    /** Clips a movement against block and entity collisions, stepping up by maxUpStep where that goes further. */
    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        List<VoxelShape> shapes = collisionsAround(box.expandTowards(movement));
        Vec3 allowed = movement.lengthSqr() == 0.0 ? movement : collideWith(movement, box, shapes);
        float step = maxUpStep();
        boolean blockedSideways = allowed.x != movement.x || allowed.z != movement.z;
        if (step > 0.0F && blockedSideways && (onGround || movement.y < 0.0 && allowed.y != movement.y)) {
            AABB base = box.move(0.0, allowed.y, 0.0);
            List<VoxelShape> stepShapes = collisionsAround(base.expandTowards(movement.x, step, movement.z));
            Vec3 up = collideWith(new Vec3(0.0, step, 0.0), base, stepShapes);
            Vec3 across = collideWith(new Vec3(movement.x, 0.0, movement.z), base.move(up), stepShapes);
            Vec3 down = collideWith(new Vec3(0.0, -up.y, 0.0), base.move(up).move(across), stepShapes);
            Vec3 stepped = up.add(across).add(down).add(0.0, allowed.y, 0.0);
            if (stepped.horizontalDistanceSqr() > allowed.horizontalDistanceSqr()) return stepped;
        }
        return allowed;
    }

    private List<VoxelShape> collisionsAround(AABB area) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (VoxelShape shape : level.getEntityCollisions(this, area)) shapes.add(shape);
        for (VoxelShape shape : level.getBlockCollisions(this, area)) shapes.add(shape);
        return shapes;
    }

    private static Vec3 collideWith(Vec3 movement, AABB box, List<VoxelShape> shapes) {
        double y = movement.y == 0.0 ? 0.0 : Shapes.collide(Direction.Axis.Y, box, shapes, movement.y);
        box = box.move(0.0, y, 0.0);
        boolean zFirst = Math.abs(movement.x) < Math.abs(movement.z);
        double x = 0.0, z = 0.0;
        if (zFirst && movement.z != 0.0) { z = Shapes.collide(Direction.Axis.Z, box, shapes, movement.z); box = box.move(0.0, 0.0, z); }
        if (movement.x != 0.0) { x = Shapes.collide(Direction.Axis.X, box, shapes, movement.x); box = box.move(x, 0.0, 0.0); }
        if (!zFirst && movement.z != 0.0) z = Shapes.collide(Direction.Axis.Z, box, shapes, movement.z);
        return new Vec3(x, y, z);
    }

    public float maxUpStep() { return 0.0F; }

    protected void checkFallDamage(double y, boolean onGround) {
        if (onGround) {
            // Calls causeFallDamage with multiplier 1 directly, where the game goes through the
            // landed-on block, which can change the damage, as hay bales and slime blocks do.
            if (fallDistance > 0.0) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= y;
        }
    }

    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        return false;
    }

    public void resetFallDistance() { fallDistance = 0.0; }

    protected void checkInsideBlocks() {
        applyEffectsFromBlocks(new Vec3(xo, yo, zo), position());
    }

    /** Lets every block the box touches act on the entity (block entityInside). */
    protected void applyEffectsFromBlocks(Vec3 from, Vec3 to) {
        AABB box = getBoundingBox().deflate(1.0E-5);
        InsideBlockEffectApplier applier = new InsideBlockEffectApplier() {};
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (isRemoved()) return;
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) state.entityInside(level, pos.immutable(), this, applier, true);
        }
    }

    public boolean isInWater() { return isInFluid(FluidTags.WATER); }

    /**
     * Checks rain only at the block position; the game also checks the top of the box and counts
     * bubble columns.
     */
    public boolean isInWaterOrRain() { return isInWater() || level.isRainingAt(blockPosition); }

    public boolean isInLava() { return isInFluid(FluidTags.LAVA); }

    /** Whether the box reaches below the surface of a fluid with the tag in any cell it overlaps. */
    private boolean isInFluid(TagKey<Fluid> tag) {
        AABB box = getBoundingBox().deflate(0.001);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            FluidState fluid = level.getFluidState(pos);
            if (fluid.is(tag) && pos.getY() + fluid.getHeight(level, pos) >= box.minY) return true;
        }
        return false;
    }

    /**
     * Always false here, as are isShiftKeyDown, isSwimming and isInvisible, so isCrouching is too;
     * the game reads these from the entity's shared flags or its pose.
     */
    public boolean isSprinting() { return false; }

    public boolean isShiftKeyDown() { return false; }

    public boolean isCrouching() { return isShiftKeyDown(); }

    public boolean isSwimming() { return false; }

    public boolean isInvisible() { return false; }

    public boolean isSpectator() { return false; }

    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20.0F)); }

    /**
     * Ignores fire immunity and the client's synced burning flag, both of which the game's version
     * checks.
     */
    public boolean isOnFire() { return remainingFireTicks > 0; }

    // Interaction and damage

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** A right click at a point of the entity (relative to its position), answered before the plain interact. */
    public InteractionResult interactAt(Player player, Vec3 location, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean canBeCollidedWith(Entity other) { return false; }

    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith(this) && !isPassengerOfSameVehicle(other); }

    public void playerTouch(Player player) {
    }

    public final boolean hurt(DamageSource source, float amount) {
        return level instanceof ServerLevel server && hurtServer(server, source, amount);
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    /**
     * Only removal makes the entity invulnerable here; the game also counts its invulnerable flag
     * and fire immunity against fire damage.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved(); }

    public final boolean isInvulnerableToBase(DamageSource source) { return isRemoved(); }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Plays even for a silent entity; the game skips the sound when isSilent is true.
        level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    // Names

    public Component getName() { return customName != null ? customName : getTypeName(); }

    protected Component getTypeName() { return type.getDescription(); }

    public boolean hasCustomName() { return customName != null; }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { customName = name; }

    // Riding

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public Entity getVehicle() { return vehicle; }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean startRiding(Entity entity) {
        // Refuses when already riding, where the game dismounts first and then rides the new
        // vehicle; the game's checks on vehicle and passenger are absent too.
        if (entity == this || vehicle != null) return false;
        vehicle = entity;
        entity.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : getPassengers()) passenger.stopRiding();
    }

    public Entity getRootVehicle() { return vehicle == null ? this : vehicle.getRootVehicle(); }

    public boolean isPassengerOfSameVehicle(Entity other) { return vehicle != null && getRootVehicle() == other.getRootVehicle(); }

    // Removal

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public final void discard() { remove(RemovalReason.DISCARDED); }

    /**
     * Always dismounts and never tells the level; the game stops riding only for a reason that
     * destroys the entity and reports the removal to the level's callback.
     */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        stopRiding();
    }

    public void clearRemoved() { removalReason = null; }

    public boolean isChangingDimension() { return false; }

    /** Whether this side moves the entity itself (the server, for everything but players). */
    public boolean isLocalInstanceAuthoritative() { return !level.isClientSide(); }

    // A client's copy of a server's entity

    /** Takes the server entity's ids, position, rotation and motion from the packet that adds it to a client level. */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        setId(packet.id());
        setUUID(packet.uuid());
        snapTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        setDeltaMovement(packet.movement());
    }

    /** How the entity moves towards the positions a server sends, if it does not take them at once. */
    public InterpolationHandler getInterpolation() { return null; }

    /** A position the server sent: interpolated towards, or taken at once. */
    public void moveOrInterpolateTo(Vec3 pos, float yRot, float xRot) {
        InterpolationHandler interpolation = getInterpolation();
        if (interpolation != null) {
            interpolation.interpolateTo(pos, yRot, xRot);
            return;
        }
        setPos(pos);
        setYRot(yRot);
        setXRot(xRot);
    }

    // Saving

    public void saveWithoutId(ValueOutput output) {
        // Saves under flat keys and the custom name as plain text, unlike the game, which stores
        // lists for position, motion and rotation, an int-array UUID and a full text component.
        output.putDouble("PosX", getX());
        output.putDouble("PosY", getY());
        output.putDouble("PosZ", getZ());
        output.putDouble("MotionX", deltaMovement.x);
        output.putDouble("MotionY", deltaMovement.y);
        output.putDouble("MotionZ", deltaMovement.z);
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putDouble("FallDistance", fallDistance);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("NoGravity", noGravity);
        output.putString("UUID", uuid.toString());
        if (customName != null) output.putString("CustomName", customName.getString());
        addAdditionalSaveData(output);
    }

    public boolean save(ValueOutput output) {
        // Refuses any removed entity, where the game still saves one whose removal reason
        // shouldSave, as for one unloaded to its chunk.
        if (isRemoved() || isPassenger() || !type.canSerialize()) return false;
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public void load(ValueInput input) {
        setDeltaMovement(input.getDoubleOr("MotionX", 0.0), input.getDoubleOr("MotionY", 0.0), input.getDoubleOr("MotionZ", 0.0));
        setYRot(input.getFloatOr("Yaw", 0.0F));
        setXRot(input.getFloatOr("Pitch", 0.0F));
        snapTo(input.getDoubleOr("PosX", 0.0), input.getDoubleOr("PosY", 0.0), input.getDoubleOr("PosZ", 0.0), yRot, xRot);
        fallDistance = input.getDoubleOr("FallDistance", 0.0);
        onGround = input.getBooleanOr("OnGround", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        input.getString("UUID").ifPresent(text -> uuid = UUID.fromString(text));
        customName = input.getString("CustomName").map(text -> (Component) Component.literal(text)).orElse(null);
        readAdditionalSaveData(input);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }
}
