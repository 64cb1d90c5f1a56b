/*
 * Runs a configurable chamber decor block, such as a camera or monitor, whose settings a screen
 * reads by numbered key through value and writes through setting. Every 5 ticks the server merges
 * the enabled flag, the control mode and redstone power sampled over the block's cells into an
 * active state. Cameras also aim at the nearest visible living non-spectator player within 16
 * blocks, with the direction taken in the block's own rotated frame and given in radians. Changes
 * are saved and pushed to clients through sync, and each tick both sides ease the shown camera
 * angles toward the targets. Monitor collision shapes depend on the monitor angles and are cached.
 */
package net.draviria.justifylasers.block.entity;

import net.draviria.justifylasers.block.ChamberDecorBlock;
import net.draviria.justifylasers.chamber.ChamberDecor;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.redstone.RedstoneSides;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

public final class ChamberDecorBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * enabled is the screen toggle, while active is the result after control and redstone are
     * applied.
     */
    private boolean enabled = true;
    private boolean active = true;
    /**
     * Control mode 0 ignores power, 1 needs power and 2 needs no power.
     */
    private int control;
    private int number = 1;
    private int image;
    private int total = 19;
    /**
     * A 10-bit mask; 1023 sets all ten bits.
     */
    private int icons = 1023;
    private int monitorYaw;
    private int monitorPitch;
    /**
     * monitorShape reads this once into a local, so its checks and the returned shape come from
     * one record.
     */
    private volatile MonitorShapes monitorShapes;
    /**
     * Camera angles in radians; the targets are clamped to ±1.4 for yaw and ±1.05 for pitch.
     */
    private float yaw;
    private float pitch;
    private float oldYaw;
    private float oldPitch;
    private float targetYaw;
    private float targetPitch;

    /**
     * Holds the inputs the shapes were built from, so a stale cache is detected.
     */
    private record MonitorShapes(BlockState state, int yaw, int pitch, VoxelShape first, VoxelShape second) {
    }

    public ChamberDecorBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModPortals.CHAMBER_DECOR_ENTITY, pos, state);
        // Angled monitors start tilted downwards.
        if (kind() == ChamberDecor.MONITOR_ANGLED) monitorPitch = -12;
    }

    public ChamberDecor kind() {
        return ((ChamberDecorBlock) getBlockState().getBlock()).kind;
    }

    /**
     * Key 0 reports the kind's ordinal and cannot be set; unknown keys read as 0.
     */
    public int value(final int key) {
        return switch (key) {
            case 0 -> kind().ordinal();
            case 1 -> enabled ? 1 : 0;
            case 2 -> control;
            case 3 -> number;
            case 4 -> image;
            case 5 -> active ? 1 : 0;
            case 6 -> monitorYaw;
            case 7 -> monitorPitch;
            case 8 -> total;
            case 9 -> icons;
            default -> 0;
        };
    }

    public VoxelShape monitorShape(final int part) {
        var state = getBlockState();
        int yaw = monitorYaw;
        int pitch = monitorPitch;
        // Both part shapes are cached until the block state or the monitor angles change.
        var shapes = monitorShapes;
        // The block state is compared by identity, and both parts are rebuilt together with PART
        // set to 0 and to 1.
        if (shapes == null || shapes.state != state || shapes.yaw != yaw || shapes.pitch != pitch) {
            shapes = new MonitorShapes(state, yaw, pitch,
                ChamberDecorBlock.monitorShape(state.setValue(ChamberDecorBlock.PART, 0), yaw, pitch),
                ChamberDecorBlock.monitorShape(state.setValue(ChamberDecorBlock.PART, 1), yaw, pitch));
            monitorShapes = shapes;
        }
        // Any part other than 0 gets the second shape.
        return part == 0 ? shapes.first : shapes.second;
    }

    public float yaw(final float delta) {
        return Mth.lerp(delta, oldYaw, yaw);
    }

    public float pitch(final float delta) {
        return Mth.lerp(delta, oldPitch, pitch);
    }

    /**
     * Applies a screen setting; keys match {@link #value(int)} and unknown or read-only keys are rejected.
     */
    public void setting(final int key, final int value) {
        // Keys 0, 5 and unknown keys throw; keys 6 and 7 throw for kinds that are not monitors,
        // before any field changes.
        switch (key) {
            case 1 ->
                enabled = value != 0;
            case 2 ->
                control = Mth.clamp(value, 0, 2);
            case 3 ->
                number = Mth.clamp(value, 1, 99);
            case 4 ->
                image = Mth.clamp(value, 0, 3);
            case 6 -> {
                if (!kind().monitor()) throw new IllegalArgumentException();
                monitorYaw = Mth.clamp(value, -45, 45);
            }
            case 7 -> {
                if (!kind().monitor()) throw new IllegalArgumentException();
                monitorPitch = Mth.clamp(value, -35, 35);
            }
            case 8 ->
                total = Mth.clamp(value, 1, 99);
            case 9 ->
                icons = value & 0x3FF;
            default -> throw new IllegalArgumentException();
        }
        // Runs only after a key is accepted; a throw skips both the cache reset and the sync.
        monitorShapes = null;
        sync();
    }

    public static void tick(final Level world, final BlockPos pos, final BlockState state, final ChamberDecorBlockEntity be) {
        be.oldYaw = be.yaw;
        be.oldPitch = be.pitch;
        if (!world.isClientSide() && world.getGameTime() % 5 == 0) {
            boolean power = RedstoneSides.sample(world, ChamberDecorBlock.cells(pos, state)).enable();
            // For example, enabled with control 2 and powered cells gives inactive, while control
            // 0 stays active whatever the power.
            boolean enabled = be.enabled && (be.control == 0 || be.control == 1 && power || be.control == 2 && !power);
            boolean changed = enabled != be.active;
            be.active = enabled;
            if (be.kind() == ChamberDecor.CAMERA) {
                float yaw = 0;
                float pitch = 0;
                // The camera looks from the block's center.
                Vec3 eye = Vec3.atCenterOf(pos);
                Player best = null;
                double bestDistance = 16 * 16;
                // While inactive no player is searched, so the targets fall back to 0 and 0.
                if (enabled) for (Player player : world.players()) {
                    double distance = player.distanceToSqr(eye);
                    // The cheap distance test comes before the raycast in visible.
                    if (distance < bestDistance && player.isAlive() && !player.isSpectator() && visible(world, pos, eye, player)) {
                        best = player;
                        bestDistance = distance;
                    }
                }
                if (best != null) {
                    Vec3 local = best.getEyePosition().subtract(eye).normalize();
                    // The conjugate of the block rotation turns the world direction into the
                    // camera's local frame; a player straight ahead along local +z gives (0,0,1),
                    // so yaw and pitch are both 0.
                    Vector3f result = ChamberDecorBlock.rotation(state).conjugate()
                        .transform(new Vector3f((float) local.x, (float) local.y, (float) local.z));
                    yaw = Mth.clamp((float) Math.atan2(result.x, result.z), -1.4F, 1.4F);
                    pitch = Mth.clamp((float) -Math.asin(result.y), -1.05F, 1.05F);
                }
                // Drift under 0.01 from the last sent angles is kept back until it grows larger or
                // the active state changes.
                changed |= Math.abs(yaw - be.targetYaw) > 0.01 || Math.abs(pitch - be.targetPitch) > 0.01;
                if (changed) {
                    be.targetYaw = yaw;
                    be.targetPitch = pitch;
                }
            }
            // For kinds other than cameras, only a flip of the active state causes a sync.
            if (changed) be.sync();
        }
        // Both sides move 22% of the remaining gap each tick, with no cap.
        be.yaw += (be.targetYaw - be.yaw) * 0.22F;
        be.pitch += (be.targetPitch - be.pitch) * 0.22F;
    }

    private static boolean visible(final Level world, final BlockPos camera, final Vec3 eye, final Player player) {
        // Casts from the player's eye to the camera center against collision shapes, ignoring
        // fluids.
        BlockHitResult hit = world.clip(new ClipContext(player.getEyePosition(), eye,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The player counts as visible when nothing blocks the ray or the first block hit is the
        // camera itself.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(camera);
    }

    private void sync() {
        setChanged();
        // Flag 2 sends the change to clients; before the entity has a level it is only marked
        // changed.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void writeLaserNbt(final CompoundTag tag, final InventoryNbt inv) {
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Active", active);
        tag.putInt("Control", control);
        tag.putInt("Number", number);
        tag.putInt("Image", image);
        tag.putFloat("Yaw", targetYaw);
        tag.putFloat("Pitch", targetPitch);
        tag.putInt("MonitorYaw", monitorYaw);
        tag.putInt("MonitorPitch", monitorPitch);
        tag.putInt("Total", total);
        tag.putInt("Icons", icons);
    }

    @Override
    protected void readLaserNbt(final CompoundTag tag, final InventoryNbt inv) {
        // An empty tag keeps the constructor defaults; a non-empty tag with missing keys gives
        // false flags, control 0, number 1 and image 0.
        if (tag.isEmpty()) return;
        enabled = tag.getBooleanOr("Enabled", false);
        active = tag.getBooleanOr("Active", false);
        control = Mth.clamp(tag.getIntOr("Control", 0), 0, 2);
        number = Mth.clamp(tag.getIntOr("Number", 0), 1, 99);
        image = Mth.clamp(tag.getIntOr("Image", 0), 0, 3);
        targetYaw = finite(tag.getFloatOr("Yaw", 0), 1.4F);
        targetPitch = finite(tag.getFloatOr("Pitch", 0), 1.05F);
        monitorYaw = Mth.clamp(tag.getIntOr("MonitorYaw", 0), -45, 45);
        // Saves without a stored pitch get the default tilt; a stored zero stays horizontal.
        monitorPitch = tag.contains("MonitorPitch")
            ? Mth.clamp(tag.getIntOr("MonitorPitch", 0), -35, 35)
            : kind() == ChamberDecor.MONITOR_ANGLED ? -12 : 0;
        // Missing total and icons fall back to 19 and all ten icons.
        total = tag.contains("Total") ? Mth.clamp(tag.getIntOr("Total", 0), 1, 99) : 19;
        icons = tag.contains("Icons") ? tag.getIntOr("Icons", 0) & 0x3FF : 1023;
        // The loaded monitor angles may differ, so the cached shapes are dropped.
        monitorShapes = null;
    }

    private static float finite(final float value, final float max) {
        return Float.isFinite(value) ? Mth.clamp(value, -max, max) : 0;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        // Puts the kind's ordinal in the x coordinate instead of the block's location;
        // writeScreenOpeningData sends exactly this to the client.
        return new BlockPos(kind().ordinal(), 0, 0);
    }

    @Override
    public void writeScreenOpeningData(final ServerPlayer player, final FriendlyByteBuf buffer) {
        buffer.writeBlockPos(screenPosition());
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.justify_portal_gun." + kind().id);
    }

    @Override
    public AbstractContainerMenu createMenu(final int id, final Inventory inv, final Player player) {
        // Players who are not permitted get no menu.
        return PortalAuthoringScreenHandler.permitted(player) ? new ChamberDecorScreenHandler(id, inv, this) : null;
    }

    public AABB getRenderBoundingBox() {
        // Monitors get 0.65 of margin and other kinds 0.2, so angled parts that stick out are
        // still drawn.
        return ChamberDecorBlock.bounds(worldPosition, getBlockState()).inflate(kind().monitor() ? 0.65 : 0.2);
    }
}
