/*
 * A block picked up from the world, carried as an entity that falls under simple gravity until it
 * can be set back down. payload fills in the synced block state plus the copied block-entity data,
 * thrower and source position; tick moves it on the server and, every tenth tick while grounded,
 * asks place to rebuild the block as the thrower. place checks the target cell and the player's
 * rights, writes the block and restores the saved data, and discards the entity only when all of
 * that succeeds, so a failed placement keeps the payload for a later try. The save methods write
 * the same fields that readAdditionalSaveData feeds back through payload.
 */
package net.draviria.justifylasers.loader.forge.entity;

import java.util.UUID;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.platform.CubeEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.portal.PortalCarry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CarriedBlockEntity extends CubeEntity {
    /**
     * The carried state travels to clients as its numeric block-state id, with stone as the
     * default until payload sets it.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(
            CarriedBlockEntity.class, EntityDataSerializers.INT);
    /**
     * Copied when set and when read out, so callers never hold a reference to this NBT.
     */
    private CompoundTag blockData = new CompoundTag();
    /**
     * Null means no thrower is known, and tick then never places the block on its own.
     */
    private UUID owner;
    private BlockPos origin = BlockPos.ZERO;
    /**
     * Client-side interpolation target and the ticks left to reach it, set by interpolate.
     */
    private Vec3 target = Vec3.ZERO;
    private int steps;

    public CarriedBlockEntity(EntityType<? extends CarriedBlockEntity> type, Level world) {
        super(type, world);
        // Lets the entity obstruct block placement in the space it occupies.
        this.blocksBuilding = true;
    }

    @Override
    protected void defineTrackedData(CubeEntity.TrackedValues values) {
        values.add(STATE, Block.getId(Blocks.STONE.defaultBlockState()));
    }

    public BlockState blockState() {
        return Block.stateById(this.entityData.get(STATE));
    }

    public CompoundTag blockData() { return this.blockData.copy(); }

    public void payload(BlockState carried, CompoundTag carriedData, UUID thrower, BlockPos source) {
        this.entityData.set(STATE, Block.getId(carried));
        this.blockData = carriedData.copy();
        this.owner = thrower;
        this.origin = source.immutable();
    }

    @Override
    protected void interpolate(double x, double y, double z, float yaw, float pitch, int delay) {
        // Only records the goal; tick covers the rest of the distance over delay ticks.
        this.target = new Vec3(x, y, z);
        this.steps = delay;
    }

    @Override public boolean canBeCollidedWith() { return !isRemoved(); }
    @Override public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            if (this.steps > 0) {
                // Each tick covers 1/steps of what is left, so with 3 steps it moves 1/3, then
                // 1/2, then all of the remaining gap, arriving exactly on the third tick.
                setPos(position().lerp(this.target, 1d / this.steps));
                this.steps--;
            }
            return;
        }
        // While held through a portal, the carrier owns the position, so no physics or placement
        // runs.
        if (PortalCarry.isHeld(this)) return;
        // Keeps the entity one block above the world floor instead of letting it fall out, and
        // zeroes its motion there.
        if (getY() < level().getMinBuildHeight() + 1) {
            setPos(getX(), level().getMinBuildHeight() + 1, getZ());
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Gravity of 0.04 per tick, then drag: 0.65 horizontally on the ground and 0.98 in the
        // air; vertical speed is cleared on a vertical collision so it does not build up while
        // resting.
        setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().multiply(onGround() ? 0.65 : 0.98,
                this.verticalCollision ? 0 : 0.98,
                onGround() ? 0.65 : 0.98));
        // Reset every tick so no fall distance accumulates.
        this.fallDistance = 0;
        // Placing only every 10 ticks, and only for an online thrower in the same level, keeps the
        // placement checks infrequent and attributes the block to that player.
        if (onGround() && this.tickCount % 10 == 0 && this.owner != null) {
            ServerPlayer player = ((ServerLevel) level()).getServer().getPlayerList().getPlayer(this.owner);
            if (player != null && player.level() == level()) place(blockPosition(), player);
        }
    }

    public boolean place(BlockPos pos, Player player) {
        Level world = level(); BlockState carried = blockState();
        // Rejects the cell if the player cannot build there, it is outside the border, build
        // height or loaded chunks, it is not empty air without fluid, the block cannot survive
        // there, or any non-spectator entity other than this one overlaps it; the box is shrunk by
        // 0.01 so entities only touching the cell's faces do not count.
        if (world.isClientSide || isRemoved() || !player.isAlive() || player.isSpectator()
                || !player.mayBuild() || !world.hasChunkAt(pos) || !world.getWorldBorder().isWithinBounds(pos)
                || pos.getY() < world.getMinBuildHeight() || pos.getY() >= world.getMaxBuildHeight()
                || !world.mayInteract(player, pos) || !world.getBlockState(pos).isAir()
                || !world.getFluidState(pos).isEmpty() || !carried.canSurvive(world, pos)
                || !world.getEntities(this, new AABB(pos).deflate(1.0E-2D),
                        entity -> !entity.isSpectator()).isEmpty()) return false;
        // These flags send the change to clients without neighbour updates; neighbours are
        // notified only after placement fully succeeds.
        if (!world.setBlock(pos, carried,
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) return false;
        if (!this.blockData.isEmpty()) {
            BlockEntity block = world.getBlockEntity(pos);
            // Saved data with no block entity to receive it reverts the cell to air and leaves
            // this entity alive with its payload.
            if (block == null) {
                world.setBlock(pos, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                return false;
            }
            // Restores from a copy so a failure cannot leave blockData partly changed.
            try { GameVersion.restoreBlockData(block, this.blockData.copy()); }
            catch (RuntimeException failure) {
                // On failure the block entity and the block are both removed, so the world returns
                // to air and the entity keeps its payload.
                world.removeBlockEntity(pos);
                world.setBlock(pos, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                JustifyLasers.LOGGER.error("Cannot place carried block at {}: payload retained", pos,
                        failure);
                return false;
            }
            block.setChanged();
        }
        // The entity is removed only after the block and its data are in place.
        discard();
        // Neighbour updates were held back by the setBlock flags, so they are sent now, along with
        // a client block update.
        world.blockUpdated(pos, carried.getBlock());
        world.sendBlockUpdated(pos, carried, carried, 2);
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("BlockState", NbtUtils.writeBlockState(blockState()));
        tag.put("BlockData", this.blockData.copy());
        tag.putLong("Origin", this.origin.asLong());
        if (this.owner != null) tag.putUUID("Owner", this.owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Going through payload means the loaded data is copied and the synced state is set, just
        // as for a fresh pickup; a missing Owner tag yields null, which stops automatic placement.
        BlockState loaded = NbtUtils.readBlockState(
                level().registryAccess().lookupOrThrow(Registries.BLOCK),
                tag.getCompound("BlockState"));
        payload(loaded, tag.getCompound("BlockData"),
                tag.hasUUID("Owner") ? tag.getUUID("Owner") : null,
                BlockPos.of(tag.getLong("Origin")));
    }
}
