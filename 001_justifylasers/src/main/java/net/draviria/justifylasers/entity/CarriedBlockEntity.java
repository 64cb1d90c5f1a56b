/*
 * Holds a picked-up block as an entity. The block state syncs to clients as a numeric id, while
 * block-entity NBT, owner and origin stay on the server and in saves. Clients glide toward
 * positions sent by the server. The server applies gravity and drag unless PortalCarry holds the
 * entity, and once it is grounded with its owner in the same level it tries to become a real block
 * through place.
 */
package net.draviria.justifylasers.entity;

import java.util.UUID;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.platform.CubeEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.portal.PortalCarry;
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

/** Server-simulated physical block temporarily owned by a player. */
public final class CarriedBlockEntity extends CubeEntity {
    /**
     * The block state is stored as its numeric id so it syncs as a plain int; stone is only the
     * default until payload sets it.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(
            CarriedBlockEntity.class, EntityDataSerializers.INT);

    private CompoundTag blockData = new CompoundTag();
    private UUID owner;
    private BlockPos origin = BlockPos.ZERO;

    private Vec3 target = Vec3.ZERO;
    private int steps;

    public CarriedBlockEntity(EntityType<? extends CarriedBlockEntity> type, Level world) {
        super(type, world);
        blocksBuilding = true;
    }

    @Override
    protected void defineTrackedData(CubeEntity.TrackedValues values) {
        values.add(STATE, Block.getId(Blocks.STONE.defaultBlockState()));
    }

    public BlockState blockState() {
        return Block.stateById(entityData.get(STATE));
    }

    /** Returns a copy so callers cannot modify the stored payload. */
    public CompoundTag blockData() {
        return blockData.copy();
    }

    /**
     * Copies the data and makes origin immutable, so later changes to the caller's objects don't
     * reach the stored payload; loading uses it too.
     */
    public void payload(BlockState state, CompoundTag data, UUID owner, BlockPos origin) {
        entityData.set(STATE, Block.getId(state));
        blockData = data.copy();
        this.owner = owner;
        this.origin = origin.immutable();
    }

    @Override
    protected void interpolate(double x, double y, double z, float yaw, float pitch, int steps) {
        // Records the server position instead of snapping to it; tick closes the gap over the
        // given number of steps.
        target = new Vec3(x, y, z);
        this.steps = steps;
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return !isRemoved();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean hurtCube(DamageSource source, float amount) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            if (steps > 0) {
                // With 3 steps it covers a third of the gap, then half of what remains, then the
                // rest.
                setPos(position().lerp(target, 1D / steps));
                steps--;
            }
            return;
        }
        // While held, the carrying code owns the motion, so server physics are skipped.
        if (PortalCarry.isHeld(this)) return;
        // Keeps the entity one block above the world floor with its velocity cleared, so it cannot
        // fall out of the level.
        if (getY() < level().getMinY() + 1) { setPos(getX(), level().getMinY() + 1, getZ());
            setDeltaMovement(Vec3.ZERO); return; }
        setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        move(MoverType.SELF, getDeltaMovement());
        // Horizontal speed is scaled by 0.65 on the ground and 0.98 in the air; vertical speed is
        // zeroed after hitting a floor or ceiling.
        setDeltaMovement(getDeltaMovement().multiply(onGround() ? 0.65 : 0.98, verticalCollision ? 0 : 0.98, onGround() ? 0.65 : 0.98));
        fallDistance = 0;
        // A null owner disables this. Placement is retried every 10 ticks while resting, so a
        // failed attempt is tried again later at the current block position.
        if (onGround() && tickCount % 10 == 0 && owner != null) {
            ServerPlayer player = ((ServerLevel) level()).getServer().getPlayerList().getPlayer(owner);
            if (player != null && player.level() == level()) place(blockPosition(), player);
        }
    }

    /** Transfers the payload to a real block, rolling back if the block data cannot be restored. */
    public boolean place(BlockPos pos, Player player) {
        Level world = level(); BlockState state = blockState();
        // Refuses on the client, for a removed entity, for a player who can't build, and for a
        // cell that is unloaded, outside the border or height range, not empty air, or holding
        // fluid. It also refuses where the state can't survive or another non-spectator entity is
        // in the cell.
        if (world.isClientSide() || isRemoved() || !player.isAlive() || player.isSpectator()
                || !player.mayBuild() || !world.hasChunkAt(pos)
                || !world.getWorldBorder().isWithinBounds(pos)
                || pos.getY() < world.getMinY() || pos.getY() >= world.getMaxY()
                || !world.mayInteract(player, pos) || !world.getBlockState(pos).isAir()
                || !world.getFluidState(pos).isEmpty() || !state.canSurvive(world, pos)
                || !world.getEntities(this, new AABB(pos).deflate(0.01),
                        e -> !e.isSpectator()).isEmpty()) return false;
        // Neighbor updates are left out here and sent only after the block data has been restored.
        if (!world.setBlock(pos, state, Block.UPDATE_CLIENTS
                | Block.UPDATE_KNOWN_SHAPE)) return false;
        if (!blockData.isEmpty()) {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            // When the payload has data but no block entity appears at the position, placement is
            // undone by resetting the cell to air.
            if (blockEntity == null) {
                world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS
                        | Block.UPDATE_KNOWN_SHAPE); return false; }
            // Restores from a copy so a failed restore leaves the retained payload unchanged; on
            // failure the block entity and the block are removed again.
            try { GameVersion.restoreBlockData(blockEntity, blockData.copy());
            } catch (RuntimeException failure) { world.removeBlockEntity(pos);
                world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS
                    | Block.UPDATE_KNOWN_SHAPE);
                JustifyLasers.LOGGER.error("Cannot place carried block at {}: payload retained", pos, failure);
                return false; }
            blockEntity.setChanged();
        }
        // The entity is discarded only after the block stands with its data, so a failed placement
        // never loses the payload.
        discard(); world.updateNeighborsAt(pos, state.getBlock(), null);
        world.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS); return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("BlockState", NbtUtils.writeBlockState(blockState()));
        tag.put("BlockData", blockData.copy());
        tag.putLong("Origin", origin.asLong());
        if (owner != null) tag.store("Owner", UUIDUtil.CODEC, owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        BlockState state = NbtUtils.readBlockState(level().registryAccess()
                .lookupOrThrow(Registries.BLOCK), tag.getCompoundOrEmpty("BlockState"));
        // Missing BlockData, Owner and Origin tags load as empty data, a null owner and the zero
        // position.
        payload(state, tag.getCompoundOrEmpty("BlockData"),
                tag.read("Owner", UUIDUtil.CODEC).isPresent()
                ? tag.read("Owner", UUIDUtil.CODEC).orElseThrow() : null,
                BlockPos.of(tag.getLongOr("Origin", 0L)));
    }
}
