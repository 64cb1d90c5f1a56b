/*
 * Drives a launch plate that throws eligible entities standing on it toward a stored target
 * offset. Each server tick, tick() reads redstone through the settings and plays the enable or
 * disable animation. It also counts the cooldown down and scans a thin box above the plate for
 * entities to pass to FaithLaunch.launch. The status, cooldown and animation fields it leaves
 * behind are saved to NBT and sent to clients through sync(), and animationTime() replays the
 * animation from animatedAt. configure() and target() change the destination, and both go through
 * sync().
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.util.List;

import net.draviria.justifylasers.loader.neoforge.block.FaithPlateBlock;
import net.draviria.justifylasers.loader.neoforge.faith.FaithLaunch;
import net.draviria.justifylasers.loader.neoforge.faith.FaithPlateSettings;
import net.draviria.justifylasers.loader.neoforge.gel.GelAudio;
import net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.FaithPlateScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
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
    private FaithPlateSettings settings;
    private int cooldown;
    /**
     * Outcome of the latest tick, as set by tick(): 1 not enabled, 2 cooling down, 0 scanned
     * normally, 3 the target was unusable or a launch returned false.
     */
    private int status;
    private int animation;
    /**
     * Long.MIN_VALUE means no animation has started yet, which makes animationTime() return 0.
     */
    private long animatedAt = Long.MIN_VALUE;
    private boolean active;
    /**
     * Face of the target block the destination was picked on; configure() puts it back to UP
     * whenever the offset changes.
     */
    private Direction targetFace = Direction.UP;

    public Direction targetFace() {
        return targetFace;
    }

    public FaithPlateBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.FAITH_PLATE_ENTITY, pos, state);
        Direction forward = FaithPlateBlock.forward(state);
        Direction mount = DeviceMount.of(state);
        // The default offset is ten blocks along forward plus three along the mount direction,
        // with y forced to 1 when mounted UP. For example, forward NORTH on an UP mount gives the
        // offset (0, 1, -10).
        settings = new FaithPlateSettings(true, 0, 40, 30, 0,
                forward.getStepX() * 10 + mount.getStepX() * 3,
                mount == Direction.UP ? 1 : forward.getStepY() * 10 + mount.getStepY() * 3,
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
        // The block centre moved half a block along forward, which is the seam between this block
        // and its forward neighbour.
        return Vec3.atCenterOf(worldPosition).add(Vec3.atLowerCornerOf(forward().getUnitVec3i()).scale(0.5));
    }

    public Vec3 target() {
        // The result is centred horizontally in the target block and sits at its bottom face, so
        // an offset of (0, 1, -10) lands at the middle of the floor one block up and ten blocks
        // north.
        return Vec3.atLowerCornerOf(worldPosition).add(settings.x() + 0.5, settings.y(), settings.z() + 0.5);
    }

    public int status() {
        return status;
    }

    public int cooldown() {
        return cooldown;
    }

    public void configure(FaithPlateSettings next) {
        // A stored face only makes sense for the block it was picked on, so any change of x, y or
        // z drops it.
        if (next.x() != settings.x() || next.y() != settings.y() || next.z() != settings.z()) targetFace = Direction.UP;
        settings = next;
        sync();
    }

    public boolean target(BlockPos pos) {
        return target(pos, Direction.UP);
    }

    public boolean target(BlockPos pos, Direction face) {
        BlockPos offset = pos.subtract(worldPosition);
        // Each axis of the offset is limited to 1024 blocks. The long cast keeps Math.abs from
        // overflowing on Integer.MIN_VALUE. A rejected position leaves the settings untouched and
        // returns false.
        if (Math.abs((long) offset.getX()) > 1024L || Math.abs((long) offset.getY()) > 1024L
                || Math.abs((long) offset.getZ()) > 1024L || level == null || !level.getWorldBorder().isWithinBounds(pos)
                || level.isOutsideBuildHeight(pos)) return false;
        configure(new FaithPlateSettings(settings.enabled(), settings.redstone(), settings.flightTicks(),
                settings.cooldown(), settings.filter(), offset.getX(), offset.getY(), offset.getZ(), settings.highPrecision()));
        // The face is set after configure() because configure() resets it to UP whenever the
        // offset changes.
        targetFace = face;
        sync();
        return true;
    }

    private void animate(int type) {
        animation = type;
        animatedAt = level.getGameTime();
        sync();
    }

    public boolean active() {
        return active;
    }

    public double animationTime(float delta) {
        if (level == null || animatedAt == Long.MIN_VALUE) return 0.0D;
        // Age in seconds, using the partial tick delta for smooth playback. For example, 30 ticks
        // after animate(2) with delta 0.5, age is 1.525 and the result is 3.525.
        double age = Math.max(0.0D, ((level.getGameTime() - animatedAt) + (double) delta) / 20.0D);
        // Each animation type maps to its own time window: 1 runs from 0 up to 0.999, 2 from 2.0
        // to 4.209, and 3 from 4.5 to 6.5. Any other value gives 0.
        return animation == 1 ? Math.min(0.999D, age)
                : animation == 2 ? 2.0D + Math.min(2.209D, age)
                : animation == 3 ? 4.5D + Math.min(2.0D, age)
                : 0.0D;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FaithPlateBlockEntity blockEntity) {
        // Redstone is checked at the plate and at its forward neighbour, and the settings decide
        // how that signal turns into enabled.
        boolean enabled = blockEntity.settings.active(level.hasNeighborSignal(pos) || level.hasNeighborSignal(pos.relative(blockEntity.forward())));
        if (enabled != blockEntity.active) {
            blockEntity.active = enabled;
            blockEntity.animate(enabled ? 2 : 3);
        }
        // The count drops before the check, so a cooldown of 30 set at a launch allows the next
        // launch exactly 30 ticks later.
        if (blockEntity.cooldown > 0) blockEntity.cooldown--;
        if (!enabled) {
            blockEntity.status = 1;
            return;
        } else if (blockEntity.cooldown > 0) {
            blockEntity.status = 2;
            return;
        }
        // After enabling, launches wait 45 ticks, roughly the 2.209 seconds the enable animation
        // plays.
        if (blockEntity.animation == 2 && level.getGameTime() - blockEntity.animatedAt < 45L) return;
        // Covers this block and the one it faces in local coordinates. The trigger is a slab inset
        // 0.06 at the sides and spanning y 0.98 to 1.24 just above the top face, rotated to the
        // mount.
        AABB box = new AABB(BlockPos.ZERO).minmax(new AABB(BlockPos.ZERO.relative(blockEntity.facing())));
        AABB trigger = DeviceMount.box(pos, new AABB(box.minX + 0.06D, 0.98D, box.minZ + 0.06D, box.maxX - 0.06D, 1.24D, box.maxZ - 0.06D), blockEntity.mount());
        blockEntity.status = 0;
        boolean launched = false;
        // An entity only counts if it passes the filter, its bottom is at least 0.95 up in local
        // terms (standing on the plate), and it is not moving away faster than 0.1 along the local
        // up axis.
        for (Entity entity : level.getEntities((Entity) null, trigger, e -> FaithLaunch.eligible(e, blockEntity.settings.filter())
                && DeviceMount.localBox(pos, e.getBoundingBox(), blockEntity.mount()).minY >= 0.95D
                && DeviceMount.unrotate(e.getDeltaMovement(), blockEntity.mount()).y <= 0.1D)) {
            Vec3 target = blockEntity.target();
            BlockPos targetPos = BlockPos.containing(target);
            // Status 3 can stay set even when another entity in the same scan is launched.
            if (!level.hasChunkAt(targetPos) || !level.getWorldBorder().isWithinBounds(targetPos) || level.isOutsideBuildHeight(targetPos)) {
                blockEntity.status = 3;
            } else if (FaithLaunch.launch(entity, target, blockEntity.settings.flightTicks(), blockEntity.settings.highPrecision(), blockEntity.mount())) {
                launched = true;
            } else {
                blockEntity.status = 3;
            }
        }
        // One launch in the scan starts a single cooldown, animation and sound for the whole tick.
        if (launched) {
            blockEntity.cooldown = blockEntity.settings.cooldown();
            blockEntity.animate(1);
            GelAudio.play(level, blockEntity.center(), GelAudio.Cue.FAITH_LAUNCH, 0.8F);
        }
    }

    private void sync() {
        this.setChanged();
        // Flag 2 sends the block update to clients, which carries this entity's data packet.
        if (level != null) this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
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
        // A missing TargetFace falls back to UP, as it does for a newly placed plate.
        targetFace = tag.contains("TargetFace")
                ? Direction.from3DDataValue(tag.getByteOr("TargetFace", (byte) 0))
                : Direction.UP;
        settings = FaithPlateSettings.read(tag.getCompoundOrEmpty("Settings"));
        // A stored cooldown is clamped to 0..600 and the animation type to 0..3, so
        // animationTime() only ever sees known types.
        cooldown = Mth.clamp(tag.getIntOr("Cooldown", 0), 0, 600);
        active = tag.getBooleanOr("Active", false);
        animation = Mth.clamp(tag.getIntOr("Animation", 0), 0, 3);
        // A missing timestamp restores the "never animated" marker rather than game time 0.
        animatedAt = tag.contains("AnimatedAt") ? tag.getLongOr("AnimatedAt", 0L) : Long.MIN_VALUE;
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) {
        // The client reads this position back to find the plate for the opened screen.
        buffer.writeBlockPos(worldPosition);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new FaithPlateScreenHandler(id, inventory, this);
    }

    public AABB getRenderBoundingBox() {
        // Covers both plate blocks and the target block, widened by 3, so the plate keeps
        // rendering while any of them is in view.
        return new AABB(worldPosition).minmax(new AABB(worldPosition.relative(forward())))
                .minmax(new AABB(BlockPos.containing(target()))).inflate(3.0D);
    }
}
