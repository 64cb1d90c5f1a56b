/*
 * Keeps a launch plate's settings, including a target offset relative to the block, and drives
 * launches from the static tick. Each tick reads redstone at the plate and at the block in front
 * of it, starts an enable or disable animation when that state flips, and counts down the
 * cooldown. It then looks for eligible entities resting on a trigger slab above the plate and
 * hands each one to FaithLaunch aimed at target(). Any state change goes through sync(), which
 * marks the entity dirty and sends a block update so clients can render animationTime() and the
 * target.
 */
package net.draviria.justifylasers.block.entity;

import net.draviria.justifylasers.block.FaithPlateBlock;
import net.draviria.justifylasers.faith.FaithLaunch;
import net.draviria.justifylasers.faith.FaithPlateSettings;
import net.draviria.justifylasers.gel.GelAudio;
import net.draviria.justifylasers.geometry.DeviceMount;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.FaithPlateScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FaithPlateBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Replaced as a whole by configure() and never modified in place; x, y and z are an offset
     * from worldPosition, not world coordinates.
     */
    private FaithPlateSettings settings;
    private int cooldown;
    /**
     * Set by tick(): 1 when not enabled, 2 while cooling down, 3 when a target block is unloaded
     * or out of bounds or a launch returns false, and 0 otherwise; the early return while enabling
     * leaves the previous value.
     */
    private int status;
    private int animation;
    /**
     * Long.MIN_VALUE means no animation has started yet; animationTime() returns 0 in that case.
     */
    private long animatedAt = Long.MIN_VALUE;
    private boolean active;
    private Direction targetFace = Direction.UP;

    public Direction targetFace() {
        return this.targetFace;
    }

    public FaithPlateBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.FAITH_PLATE_ENTITY, pos, state);
        Direction forwardDir = FaithPlateBlock.forward(state);
        Direction mountDir = DeviceMount.of(state);
        // The default target is 10 blocks along forward plus 3 along the mount normal; a plate
        // mounted UP instead gets y = 1. Example: forward NORTH and mount UP gives an offset of
        // (0, 1, -10).
        this.settings = new FaithPlateSettings(
                true,
                0,
                40,
                30,
                0,
                forwardDir.getStepX() * 10 + mountDir.getStepX() * 3,
                mountDir == Direction.UP ? 1 : forwardDir.getStepY() * 10 + mountDir.getStepY() * 3,
                forwardDir.getStepZ() * 10 + mountDir.getStepZ() * 3);
    }

    public FaithPlateSettings settings() {
        return this.settings;
    }

    public Direction facing() {
        return this.getBlockState().getValue(FaithPlateBlock.FACING);
    }

    public Direction mount() {
        return DeviceMount.of(this.getBlockState());
    }

    public Direction forward() {
        return FaithPlateBlock.forward(this.getBlockState());
    }

    /**
     * Starts at the block centre and moves half a block toward forward, so the point lies on the
     * face shared with the block in front.
     */
    public Vec3 center() {
        return Vec3.atCenterOf(this.worldPosition)
                .add(Vec3.atLowerCornerOf(this.forward().getUnitVec3i()).scale(0.5));
    }

    /**
     * Adding 0.5 on x and z centres the target on the block column, while y is not offset, so the
     * target sits on the bottom of the target block. Example: pos (100,64,200) and offset
     * (0,1,-10) give (100.5, 65, 190.5).
     */
    public Vec3 target() {
        return Vec3.atLowerCornerOf(this.worldPosition).add(
                this.settings.x() + 0.5, this.settings.y(), this.settings.z() + 0.5);
    }

    public int status() {
        return this.status;
    }

    public int cooldown() {
        return this.cooldown;
    }

    /**
     * A new offset points at a different block, so the stored face would belong to the old target
     * and is reset to UP.
     */
    public void configure(FaithPlateSettings next) {
        if (next.x() != this.settings.x()
                || next.y() != this.settings.y()
                || next.z() != this.settings.z()) {
            this.targetFace = Direction.UP;
        }
        this.settings = next;
        this.sync();
    }

    public boolean target(BlockPos pos) {
        return this.target(pos, Direction.UP);
    }

    /**
     * Offsets larger than 1024 on any axis are rejected; casting to long before Math.abs keeps
     * Integer.MIN_VALUE from staying negative. The position must also be inside the world border
     * and build height. configure() resets the face to UP when the offset changes, so the face has
     * to be assigned after that call.
     */
    public boolean target(BlockPos pos, Direction face) {
        BlockPos delta = pos.subtract(this.worldPosition);
        if (Math.abs((long) delta.getX()) > 1024L
                || Math.abs((long) delta.getY()) > 1024L
                || Math.abs((long) delta.getZ()) > 1024L) {
            return false;
        }
        if (this.level == null
                || !this.level.getWorldBorder().isWithinBounds(pos)
                || this.level.isOutsideBuildHeight(pos)) {
            return false;
        }
        this.configure(new FaithPlateSettings(
                this.settings.enabled(),
                this.settings.redstone(),
                this.settings.flightTicks(),
                this.settings.cooldown(),
                this.settings.filter(),
                delta.getX(),
                delta.getY(),
                delta.getZ(),
                this.settings.highPrecision()));
        this.targetFace = face;
        this.sync();
        return true;
    }

    /**
     * Reads level without a null check, so it may only be called once the entity is in a world, as
     * it is from tick().
     */
    private void animate(int kind) {
        this.animation = kind;
        this.animatedAt = this.level.getGameTime();
        this.sync();
    }

    public boolean active() {
        return this.active;
    }

    /**
     * Maps the three animations onto one timeline in seconds: kind 1 covers 0 to 0.999, kind 2
     * covers 2.0 to 4.209 and kind 3 covers 4.5 to 6.5. Example: 10 ticks into kind 2 with delta
     * 0.5 gives age 0.525 and a result of 2.525.
     */
    public double animationTime(float delta) {
        if (this.level == null || this.animatedAt == Long.MIN_VALUE) {
            return 0.0;
        }
        double age = Math.max(0.0, ((this.level.getGameTime() - this.animatedAt) + (double) delta) / 20.0);
        return switch (this.animation) {
            case 1 -> Math.min(0.999, age);
            case 2 -> 2.0 + Math.min(2.209, age);
            case 3 -> 4.5 + Math.min(2.0, age);
            default -> 0.0;
        };
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FaithPlateBlockEntity blockEntity) {
        boolean enabled = blockEntity.settings.active(
                level.hasNeighborSignal(pos)
                        || level.hasNeighborSignal(pos.relative(blockEntity.forward())));
        // Reacts only when the state changes: animation 2 plays on enabling and 3 on disabling.
        if (enabled != blockEntity.active) {
            blockEntity.active = enabled;
            blockEntity.animate(enabled ? 2 : 3);
        }
        // The cooldown is decremented before the enabled check, so it keeps running down while the
        // plate is off.
        if (blockEntity.cooldown > 0) {
            blockEntity.cooldown--;
        }
        if (!enabled) {
            blockEntity.status = 1;
            return;
        }
        if (blockEntity.cooldown > 0) {
            blockEntity.status = 2;
            return;
        }
        // No launches happen during the first 45 ticks of the enable animation.
        if (blockEntity.animation == 2 && level.getGameTime() - blockEntity.animatedAt < 45L) {
            return;
        }

        // Covers the plate block and the one in its facing direction at the origin. The trigger is
        // a slab from 0.98 to 1.24 above it, inset by 0.06, built in local coordinates and passed
        // through DeviceMount.box with the mount direction.
        AABB box = new AABB(BlockPos.ZERO).minmax(new AABB(BlockPos.ZERO.relative(blockEntity.facing())));
        AABB trigger = DeviceMount.box(
                pos,
                new AABB(
                        box.minX + 0.06, 0.98, box.minZ + 0.06,
                        box.maxX - 0.06, 1.24, box.maxZ - 0.06),
                blockEntity.mount());
        blockEntity.status = 0;
        boolean launched = false;
        // Only entities that pass the settings filter, have a bottom at 0.95 or higher in the
        // local frame, and have local vertical speed of 0.1 or less are accepted, so entities
        // already rising are skipped.
        for (Entity entity : level.getEntities((Entity) null, trigger, e ->
                FaithLaunch.eligible(e, blockEntity.settings.filter())
                        && DeviceMount.localBox(pos, e.getBoundingBox(), blockEntity.mount()).minY >= 0.95
                        && DeviceMount.unrotate(e.getDeltaMovement(), blockEntity.mount()).y <= 0.1)) {
            Vec3 target = blockEntity.target();
            BlockPos targetBlock = BlockPos.containing(target);
            // An invalid target only marks status 3 for this entity; the loop carries on with the
            // others.
            if (!level.hasChunkAt(targetBlock)
                    || !level.getWorldBorder().isWithinBounds(targetBlock)
                    || level.isOutsideBuildHeight(targetBlock)) {
                blockEntity.status = 3;
                continue;
            }
            if (FaithLaunch.launch(
                    entity,
                    target,
                    blockEntity.settings.flightTicks(),
                    blockEntity.settings.highPrecision(),
                    blockEntity.mount())) {
                launched = true;
                continue;
            }
            blockEntity.status = 3;
        }
        // The cooldown, animation and sound fire once per tick, however many entities were
        // launched.
        if (launched) {
            blockEntity.cooldown = blockEntity.settings.cooldown();
            blockEntity.animate(1);
            GelAudio.play(level, blockEntity.center(), GelAudio.Cue.FAITH_LAUNCH, 0.8f);
        }
    }

    private void sync() {
        this.setChanged();
        if (this.level != null) {
            // Flag 2 sends the change to clients without a neighbour update; the state is passed
            // as both old and new because only block entity data changed.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
        }
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.put("Settings", this.settings.write());
        tag.putByte("TargetFace", (byte) this.targetFace.get3DDataValue());
        tag.putInt("Cooldown", this.cooldown);
        tag.putBoolean("Active", this.active);
        tag.putInt("Animation", this.animation);
        tag.putLong("AnimatedAt", this.animatedAt);
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        // A missing TargetFace falls back to UP, cooldown is clamped to 0..600 and animation to
        // 0..3, and a missing AnimatedAt restores the no-animation value.
        this.targetFace = tag.contains("TargetFace")
                ? Direction.from3DDataValue(tag.getByteOr("TargetFace", (byte) 0))
                : Direction.UP;
        this.settings = FaithPlateSettings.read(tag.getCompoundOrEmpty("Settings"));
        this.cooldown = Mth.clamp(tag.getIntOr("Cooldown", 0), 0, 600);
        this.active = tag.getBooleanOr("Active", false);
        this.animation = Mth.clamp(tag.getIntOr("Animation", 0), 0, 3);
        this.animatedAt = tag.contains("AnimatedAt") ? tag.getLongOr("AnimatedAt", 0L) : Long.MIN_VALUE;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return this.worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        buf.writeBlockPos(this.worldPosition);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(this.getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new FaithPlateScreenHandler(id, inv, this);
    }

    /**
     * Grows the box to include the plate, the block in front and the target block, then adds 3 on
     * each side so the arc toward the target is not culled.
     */
    public AABB getRenderBoundingBox() {
        return new AABB(this.worldPosition).minmax(new AABB(this.worldPosition.relative(this.forward())))
                .minmax(new AABB(BlockPos.containing(this.target())))
                .inflate(3.0);
    }
}
