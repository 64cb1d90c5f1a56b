/*
 * Runs a launch plate. Each server tick it reads redstone, counts down a cooldown, finds entities
 * resting on the plate's top surface and passes each one to FaithLaunch, aimed at a point stored
 * as a block offset from the plate. Settings, target face, cooldown, active flag and the last
 * animation with its start tick are saved to NBT and pushed to clients through sync. The renderer
 * reads them back through animationTime and target. Configuration comes in through configure or
 * target(pos, face).
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import net.draviria.justifylasers.loader.forge.block.FaithPlateBlock;
import net.draviria.justifylasers.loader.forge.faith.FaithLaunch;
import net.draviria.justifylasers.loader.forge.faith.FaithPlateSettings;
import net.draviria.justifylasers.loader.forge.gel.GelAudio;
import net.draviria.justifylasers.loader.forge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.FaithPlateScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FaithPlateBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    private FaithPlateSettings settings;
    /**
     * Ticks left before the next launch; set from settings.cooldown() after a launch and clamped
     * to 0..600 on load.
     */
    private int cooldown;
    /**
     * Recomputed each tick and not saved: 0 ready, 1 disabled, 2 cooling down, 3 target
     * unreachable or a launch failed.
     */
    private int status;
    /**
     * Last animation started: 1 launch, 2 switching on, 3 switching off, 0 none.
     */
    private int animation;
    /**
     * Long.MIN_VALUE means no animation has run, and animationTime then returns 0.
     */
    private long animatedAt = Long.MIN_VALUE;
    private boolean active;
    /**
     * Reset to UP whenever configure changes the offset.
     */
    private Direction targetFace = Direction.UP;

    public Direction targetFace() {
        return targetFace;
    }

    public FaithPlateBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.FAITH_PLATE_ENTITY, pos, state);
        Direction forward = FaithPlateBlock.forward(state);
        Direction mount = DeviceMount.of(state);
        // Default offset is ten blocks along forward plus three along the mount direction, but a
        // plate mounted UP gets height 1; e.g. mounted UP facing north gives (0, 1, -10). The
        // other defaults are enabled, redstone mode 0, 40 flight ticks, 30 cooldown ticks and
        // filter 0.
        settings = new FaithPlateSettings(true, 0, 40, 30, 0,
                forward.getStepX() * 10 + mount.getStepX() * 3, mount == Direction.UP ? 1 : forward.getStepY() * 10 + mount.getStepY() * 3,
                forward.getStepZ() * 10 + mount.getStepZ() * 3);
    }

    public FaithPlateSettings settings() {
        return settings;
    }

    public Direction facing() {
        return getBlockState().getValue(FaithPlateBlock.FACING);
    }

    public Direction mount() {
        return DeviceMount.of(getBlockState());
    }

    public Direction forward() {
        return FaithPlateBlock.forward(getBlockState());
    }

    public Vec3 center() {
        return Vec3.atCenterOf(worldPosition).add(Vec3.atLowerCornerOf(forward().getNormal()).scale(0.5D));
    }

    public Vec3 target() {
        // Only X and Z get +0.5, so the point is centered horizontally at the block's floor
        // height; e.g. plate at (100, 64, 200) with offset (0, 1, -10) gives (100.5, 65, 190.5).
        return Vec3.atLowerCornerOf(worldPosition).add(settings.x() + 0.5D, settings.y(), settings.z() + 0.5D);
    }

    public int status() {
        return status;
    }

    public int cooldown() {
        return cooldown;
    }

    public void configure(FaithPlateSettings next) {
        if (next.x() != settings.x() || next.y() != settings.y() || next.z() != settings.z()) {
            targetFace = Direction.UP;
        }
        settings = next;
        sync();
    }

    public boolean target(BlockPos pos) {
        return target(pos, Direction.UP);
    }

    public boolean target(BlockPos pos, Direction face) {
        BlockPos offset = pos.subtract(worldPosition);
        // Each axis must stay within 1024 blocks; the long cast keeps Math.abs from overflowing.
        if (Math.abs((long) offset.getX()) > 1024L || Math.abs((long) offset.getY()) > 1024L || Math.abs((long) offset.getZ()) > 1024L) return false;
        if (level == null || !level.getWorldBorder().isWithinBounds(pos) || level.isOutsideBuildHeight(pos)) return false;
        // Only the offset is replaced. configure may reset targetFace, so the requested face must
        // be assigned after it.
        configure(new FaithPlateSettings(settings.enabled(), settings.redstone(), settings.flightTicks(), settings.cooldown(), settings.filter(),
                offset.getX(), offset.getY(), offset.getZ(), settings.highPrecision()));
        targetFace = face;
        sync();
        return true;
    }

    /**
     * Stores the type and start tick and syncs, so clients time the animation from the same tick.
     */
    private void animate(int type) {
        animation = type;
        animatedAt = level.getGameTime();
        sync();
    }

    public boolean active() {
        return active;
    }

    public double animationTime(float delta) {
        if (level == null || animatedAt == Long.MIN_VALUE) return 0D;
        // Seconds since the start, including the partial tick. Each type is then capped and
        // shifted into its own window: 1 to [0, 0.999], 2 to [2, 4.209], 3 to [4.5, 6.5]. E.g.
        // type 2, 10 ticks in with delta 0.5, gives 2.525.
        double age = Math.max(0D, ((level.getGameTime() - animatedAt) + (double) delta) / 20D);
        return animation == 1 ? Math.min(0.999D, age)
                : animation == 2 ? 2D + Math.min(2.209D, age)
                : animation == 3 ? 4.5D + Math.min(2D, age) : 0D;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FaithPlateBlockEntity blockEntity) {
        // A signal at the plate or at the block in front counts; settings.active decides what that
        // signal means.
        boolean enabled = blockEntity.settings.active(level.hasNeighborSignal(pos) || level.hasNeighborSignal(pos.relative(blockEntity.forward())));
        if (enabled != blockEntity.active) {
            blockEntity.active = enabled;
            blockEntity.animate(enabled ? 2 : 3);
        }
        // Counts down even while disabled, before the early returns.
        if (blockEntity.cooldown > 0) blockEntity.cooldown--;
        if (!enabled) {
            blockEntity.status = 1;
            return;
        }
        if (blockEntity.cooldown > 0) {
            blockEntity.status = 2;
            return;
        }
        // After switching on, launches wait 45 ticks.
        if (blockEntity.animation == 2 && level.getGameTime() - blockEntity.animatedAt < 45) return;
        // Merges the unit box with the one toward facing, so the trigger spans both blocks. It is
        // then inset 0.06 at the sides and kept to a thin layer from 0.98 to 1.24 before being
        // rotated to the mount.
        AABB box = new AABB(BlockPos.ZERO).minmax(new AABB(BlockPos.ZERO.relative(blockEntity.facing())));
        AABB trigger = DeviceMount.box(pos, new AABB(box.minX + 0.06D, 0.98D, box.minZ + 0.06D,
                box.maxX - 0.06D, 1.24D, box.maxZ - 0.06D), blockEntity.mount());
        blockEntity.status = 0;
        boolean launched = false;
        // Keeps only entities resting on the plate: bottom at least 0.95 up in the local frame and
        // local vertical speed at most 0.1.
        for (Entity entity : level.getEntities((Entity) null, trigger,
                candidate -> FaithLaunch.eligible(candidate, blockEntity.settings.filter())
                        && DeviceMount.localBox(pos, candidate.getBoundingBox(), blockEntity.mount()).minY >= 0.95D
                        && DeviceMount.unrotate(candidate.getDeltaMovement(), blockEntity.mount()).y <= 0.1D)) {
            Vec3 target = blockEntity.target();
            BlockPos targetPos = BlockPos.containing(target);
            // A bad target marks status 3 and skips only this entity.
            if (!level.hasChunkAt(targetPos) || !level.getWorldBorder().isWithinBounds(targetPos) || level.isOutsideBuildHeight(targetPos)) {
                blockEntity.status = 3;
                continue;
            }
            if (FaithLaunch.launch(entity, target, blockEntity.settings.flightTicks(), blockEntity.settings.highPrecision(), blockEntity.mount())) launched = true;
            else blockEntity.status = 3;
        }
        // However many entities launch, the cooldown, animation and sound happen once per tick.
        if (launched) {
            blockEntity.cooldown = blockEntity.settings.cooldown();
            blockEntity.animate(1);
            GelAudio.play(level, blockEntity.center(), GelAudio.Cue.FAITH_LAUNCH, 0.8F);
        }
    }

    private void sync() {
        // UPDATE_CLIENTS makes the server send the packet from getUpdatePacket to players tracking
        // this block.
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.put("Settings", settings.write());
        tag.putByte("TargetFace", (byte) targetFace.get3DDataValue());
        tag.putInt("Cooldown", cooldown);
        tag.putBoolean("Active", active);
        tag.putInt("Animation", animation);
        tag.putLong("AnimatedAt", animatedAt);
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        // Missing keys fall back to UP and to no animation.
        targetFace = tag.contains("TargetFace") ? Direction.from3DDataValue(tag.getByte("TargetFace")) : Direction.UP;
        settings = FaithPlateSettings.read(tag.getCompound("Settings"));
        cooldown = Mth.clamp(tag.getInt("Cooldown"), 0, 600);
        active = tag.getBoolean("Active");
        animation = Mth.clamp(tag.getInt("Animation"), 0, 3);
        animatedAt = tag.contains("AnimatedAt") ? tag.getLong("AnimatedAt") : Long.MIN_VALUE;
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        buf.writeBlockPos(worldPosition);
    }

    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new FaithPlateScreenHandler(id, inv, this);
    }

    public AABB getRenderBoundingBox() {
        // Covers the plate, the block in front and the target block, grown by 3, so the plate
        // still renders when only the target area is in view.
        return new AABB(worldPosition).minmax(new AABB(worldPosition.relative(forward())))
                .minmax(new AABB(BlockPos.containing(target()))).inflate(3D);
    }

    public Packet getUpdatePacket() {
        return toUpdatePacket();
    }
}
