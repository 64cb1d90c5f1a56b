/*
 * A gravity-bound entity that holds a block state and a private copy of block-entity NBT, and
 * turns back into that block when it can. The state travels to clients as a synced numeric id. On
 * the client, tick only eases the entity toward the last received position. On the server it falls
 * and slides while nothing carries it through a portal, and every tenth grounded tick it calls
 * place for its online owner. place checks the spot, sets the block, restores the NBT and only
 * then discards the entity, so any failed step leaves the payload intact for a later try.
 */
package net.draviria.justifylasers.loader.neoforge.entity;

import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.platform.CubeEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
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

/** A carried, gravity-bound block that keeps its state and its full block-entity NBT. */
public final class CarriedBlockEntity extends CubeEntity {

    /**
     * Holds Block.getId of the carried state so it syncs as an INT; blockState decodes it with
     * Block.stateById.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(
            CarriedBlockEntity.class, EntityDataSerializers.INT);

    /**
     * Copied on the way in and out, so callers never share this tag; an empty tag means there is
     * no block-entity data to restore.
     */
    private CompoundTag blockData = new CompoundTag();

    /**
     * May be null, and then the entity never places itself from tick.
     */
    private UUID owner;

    /**
     * Set by payload and saved as a packed long; a missing value loads as BlockPos.of(0), which is
     * 0, 0, 0.
     */
    private BlockPos origin = BlockPos.ZERO;

    /**
     * Client-side interpolation goal and the number of ticks left to reach it.
     */
    private Vec3 target = Vec3.ZERO;
    private int steps;

    public CarriedBlockEntity(final EntityType<? extends CarriedBlockEntity> type, final Level world) {
        super(type, world);
        // Marks the entity as an obstruction when blocks are placed into its space.
        blocksBuilding = true;
    }

    @Override
    protected void defineTrackedData(final TrackedValues values) {
        // Stone is only the default until payload sets the real state.
        values.add(STATE, Block.getId(Blocks.STONE.defaultBlockState()));
    }

    public BlockState blockState() {
        return Block.stateById(entityData.get(STATE));
    }

    public CompoundTag blockData() {
        return blockData.copy();
    }

    public void payload(final BlockState state, final CompoundTag data, final UUID owner, final BlockPos origin) {
        entityData.set(STATE, Block.getId(state));
        this.blockData = data.copy();
        this.owner = owner;
        // Stores an immutable copy, so later changes to a mutable position passed in cannot move
        // the origin.
        this.origin = origin.immutable();
    }

    @Override
    protected void interpolate(final double x, final double y, final double z, final float yaw, final float pitch, final int steps) {
        // Instead of snapping, tick covers 1/steps of the remaining gap on each tick. With steps =
        // 3 that is a third, then a half, then the rest.
        target = new Vec3(x, y, z);
        this.steps = steps;
    }

    @Override
    public boolean canBeCollidedWith(final Entity other) {
        return !isRemoved();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean hurtCube(final DamageSource source, final float amount) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            if (steps > 0) {
                setPos(position().lerp(target, 1.0 / steps));
                steps--;
            }
            return;
        }
        // While a portal carry holds it, the entity neither falls nor places itself.
        if (PortalCarry.isHeld(this)) return;

        // Clamps the entity one block above the world's minimum height and stops it, so it cannot
        // fall out of the world.
        if (getY() < level().getMinY() + 1) {
            setPos(getX(), level().getMinY() + 1, getZ());
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Gravity adds -0.04 per tick. Drag is 0.98 in the air; on the ground horizontal speed is
        // kept at 0.65, and a vertical collision zeroes vertical speed.
        setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().multiply(onGround() ? 0.65 : 0.98, verticalCollision ? 0.0 : 0.98, onGround() ? 0.65 : 0.98));
        // Keeps fall distance from building up while it drops.
        fallDistance = 0.0;
        // Auto-placement runs every 10 ticks, only while grounded, and only if the owner is online
        // in this same level.
        if (onGround() && tickCount % 10 == 0 && owner != null) {
            final ServerPlayer player = ((ServerLevel) level()).getServer().getPlayerList().getPlayer(owner);
            if (player != null && player.level() == level()) place(blockPosition(), player);
        }
    }

    /**
     * Returns true only when the block and its data are in place and this entity is discarded;
     * every false return leaves the entity and its payload as they were.
     */
    public boolean place(final BlockPos pos, final Player player) {
        final Level world = level();
        final BlockState state = blockState();
        // Rejects the client side, a removed entity, an owner who cannot build there, positions
        // out of loaded chunks, outside the border or height range, non-air or fluid cells, spots
        // where the state cannot survive, and cells that a non-spectator entity overlaps.
        if (world.isClientSide() || isRemoved() || !player.isAlive() || player.isSpectator()
                || !player.mayBuild() || !world.hasChunkAt(pos) || !world.getWorldBorder().isWithinBounds(pos)
                || pos.getY() < world.getMinY() || pos.getY() >= world.getMaxY()
                || !world.mayInteract(player, pos) || !world.getBlockState(pos).isAir()
                || !world.getFluidState(pos).isEmpty()
                || !state.canSurvive(world, pos)
                || !world.getEntities(this, new AABB(pos).deflate(0.01), entity -> !entity.isSpectator()).isEmpty())
            return false;

        if (!world.setBlock(pos, state, 18)) return false;
        // NBT is restored only when there is some; if the placed block has no block entity to take
        // it, the block is rolled back to air.
        if (!blockData.isEmpty()) {
            final BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity == null) {
                world.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
                return false;
            }
            try {
                // Passes a copy, so a failed or partial restore cannot alter the payload kept for
                // the next attempt.
                GameVersion.restoreBlockData(blockEntity, blockData.copy());
            } catch (final RuntimeException failure) {
                // On failure the block entity and block are removed again, the error is logged,
                // and the entity stays alive.
                world.removeBlockEntity(pos);
                world.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
                JustifyLasers.LOGGER.error(
                        "Cannot place carried block at {}: payload retained", pos, failure);
                return false;
            }
            blockEntity.setChanged();
        }
        // Discarding comes after every step that can fail, and neighbors and clients are told only
        // once placement has succeeded.
        discard();
        world.updateNeighborsAt(pos, state.getBlock(), null);
        world.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        return true;
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {
        tag.put("BlockState", NbtUtils.writeBlockState(blockState()));
        tag.put("BlockData", blockData.copy());
        tag.putLong("Origin", origin.asLong());
        if (owner != null) tag.store("Owner", UUIDUtil.CODEC, owner);
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
        // Missing keys read as empty compounds; without an Owner entry the owner becomes null,
        // which turns off auto-placement.
        final BlockState state = NbtUtils.readBlockState(
                level().registryAccess().lookupOrThrow(Registries.BLOCK), tag.getCompoundOrEmpty("BlockState"));
        payload(state, tag.getCompoundOrEmpty("BlockData"),
                tag.read("Owner", UUIDUtil.CODEC).isPresent()
                        ? tag.read("Owner", UUIDUtil.CODEC).orElseThrow() : null,
                BlockPos.of(tag.getLongOr("Origin", 0L)));
    }
}
