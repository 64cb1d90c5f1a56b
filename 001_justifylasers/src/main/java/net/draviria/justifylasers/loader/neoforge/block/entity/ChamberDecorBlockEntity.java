/*
 * Holds a chamber decoration's settings and, for the camera kind, aims it at the nearest visible
 * player. The menu reads settings by key through value and writes them through setting, which
 * clamps each value and syncs to clients. Every five ticks the server samples redstone over the
 * block's cells to update active and, for cameras, the target angles, syncing only on change. Both
 * sides then ease the drawn yaw and pitch toward those targets. Collision shapes for turned
 * monitors are built on demand and cached until the state or angles change.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import net.draviria.justifylasers.loader.neoforge.block.ChamberDecorBlock;
import net.draviria.justifylasers.loader.neoforge.chamber.ChamberDecor;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalAuthoringScreenHandler;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

public final class ChamberDecorBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    private boolean enabled = true, active = true;
    /**
     * control picks the rule for active: 0 always, 1 while powered, 2 while unpowered. number and
     * total run 1 to 99, image 0 to 3, and icons is a ten-bit mask with all bits set by default.
     */
    private int control, number = 1, image, total = 19, icons = 1023, monitorYaw, monitorPitch;
    /**
     * Volatile so a record built on one thread is seen whole by others; a race only means the
     * shapes are built twice.
     */
    private volatile MonitorShapes monitorShapes;
    /**
     * Camera angles in radians, relative to the block's orientation. The target pair comes from
     * the server and the others ease toward it.
     */
    private float yaw, pitch, oldYaw, oldPitch, targetYaw, targetPitch;

    private record MonitorShapes(BlockState state, int yaw, int pitch, VoxelShape first, VoxelShape second) {
    }

    public ChamberDecorBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.CHAMBER_DECOR_ENTITY, pos, state);
        if (kind() == ChamberDecor.MONITOR_ANGLED) monitorPitch = -12;
    }

    public ChamberDecor kind() {
        return ((ChamberDecorBlock) getBlockState().getBlock()).kind;
    }

    /**
     * Keys 0 and 5 are read-only here; unknown keys read as 0.
     */
    public int value(int key) {
        return switch (key) {
            case 0 -> kind().ordinal(); case 1 -> enabled ? 1 : 0; case 2 -> control;
            case 3 -> number; case 4 -> image; case 5 -> active ? 1 : 0;
            case 6 -> monitorYaw; case 7 -> monitorPitch; case 8 -> total;
            case 9 -> icons;
            default -> 0;
        };
    }

    public VoxelShape monitorShape(int part) {
        BlockState state = getBlockState();
        int yaw = monitorYaw;
        int pitch = monitorPitch;
        MonitorShapes cached = monitorShapes;
        // Fields are copied to locals first so the check and the build use the same values.
        // BlockState instances are shared per property set, so != catches any state change.
        if (cached == null || cached.state != state || cached.yaw != yaw || cached.pitch != pitch) {
            cached = new MonitorShapes(state, yaw, pitch,
                ChamberDecorBlock.monitorShape(state.setValue(ChamberDecorBlock.PART, 0), yaw, pitch),
                ChamberDecorBlock.monitorShape(state.setValue(ChamberDecorBlock.PART, 1), yaw, pitch));
            monitorShapes = cached;
        }
        return part == 0 ? cached.first : cached.second;
    }

    public float yaw(float partialTick) {
        return Mth.lerp(partialTick, oldYaw, yaw);
    }

    public float pitch(float partialTick) {
        return Mth.lerp(partialTick, oldPitch, pitch);
    }

    /**
     * Keys 0, 5 and unknown keys throw, as do 6 and 7 on non-monitor kinds, leaving the cache and
     * clients untouched. Out-of-range values are clamped, so setting(3, 150) stores 99.
     */
    public void setting(int key, int value) {
        switch (key) {
            case 1 -> enabled = value != 0;
            case 2 -> control = Mth.clamp(value, 0, 2);
            case 3 -> number = Mth.clamp(value, 1, 99);
            case 4 -> image = Mth.clamp(value, 0, 3);
            case 6 -> {
                if (!kind().monitor()) throw new IllegalArgumentException();
                monitorYaw = Mth.clamp(value, -45, 45);
            }
            case 7 -> {
                if (!kind().monitor()) throw new IllegalArgumentException();
                monitorPitch = Mth.clamp(value, -35, 35);
            }
            case 8 -> total = Mth.clamp(value, 1, 99);
            case 9 -> icons = value & 0x3FF;
            default -> throw new IllegalArgumentException();
        }
        monitorShapes = null;
        sync();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ChamberDecorBlockEntity self) {
        self.oldYaw = self.yaw;
        self.oldPitch = self.pitch;
        if (!level.isClientSide() && level.getGameTime() % 5 == 0) {
            boolean power = RedstoneSides.sample(level, ChamberDecorBlock.cells(pos, state)).enable();
            // Example: with control 2, a powered block goes inactive; with enabled false, active
            // is false whatever the power.
            boolean next = self.enabled && (self.control == 0 || self.control == 1 && power || self.control == 2 && !power);
            boolean changed = next != self.active;
            self.active = next;
            if (self.kind() == ChamberDecor.CAMERA) {
                float yaw = 0;
                float pitch = 0;
                Vec3 camera = Vec3.atCenterOf(pos);
                Player target = null;
                // Squared 16-block radius from the block centre. While inactive no player is
                // considered, so the angles fall back to 0.
                double best = 16 * 16;
                if (next) {
                    for (Player player : level.players()) {
                        double distance = player.distanceToSqr(camera);
                        if (distance < best && player.isAlive() && !player.isSpectator() && visible(level, pos, camera, player)) {
                            target = player;
                            best = distance;
                        }
                    }
                }
                if (target != null) {
                    Vec3 delta = target.getEyePosition().subtract(camera).normalize();
                    // Rotates the direction by the conjugate of the block's rotation, which is its
                    // inverse for a unit quaternion. A player straight to the local side gives
                    // atan2(1, 0) ≈ 1.57 below, clamped to 1.4.
                    Vector3f local = ChamberDecorBlock.rotation(state).conjugate().transform(new Vector3f((float) delta.x, (float) delta.y, (float) delta.z));
                    yaw = Mth.clamp((float) Math.atan2(local.x, local.z), -1.4f, 1.4f);
                    pitch = Mth.clamp((float) -Math.asin(local.y), -1.05f, 1.05f);
                }
                // Syncs if active flipped or an angle moved more than 0.01 radians, so a still
                // camera sends nothing; other kinds sync only when active flips.
                changed |= Math.abs(yaw - self.targetYaw) > .01 || Math.abs(pitch - self.targetPitch) > .01;
                if (changed) {
                    self.targetYaw = yaw;
                    self.targetPitch = pitch;
                }
            }
            if (changed) self.sync();
        }
        self.yaw += (self.targetYaw - self.yaw) * .22f;
        self.pitch += (self.targetPitch - self.pitch) * .22f;
    }

    /**
     * Traces from the player's eye to the block centre against collision shapes, ignoring fluids.
     * The player counts as seen if nothing is hit or the block hit is the camera itself.
     */
    private static boolean visible(Level world, BlockPos camera, Vec3 viewer, Player player) {
        BlockHitResult hit = world.clip(new ClipContext(player.getEyePosition(), viewer, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(camera);
    }

    /**
     * UPDATE_CLIENTS sends the new data to clients. level is null before the entity is in a world,
     * and only the save mark happens then.
     */
    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override protected void writeLaserNbt(CompoundTag tag, InventoryNbt inv) {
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

    @Override protected void readLaserNbt(CompoundTag tag, InventoryNbt inv) {
        // An empty tag keeps the constructor defaults, where enabled and active are true. A
        // non-empty tag missing those keys sets them to false instead.
        if (tag.isEmpty()) return;
        enabled = tag.getBooleanOr("Enabled", false);
        active = tag.getBooleanOr("Active", false);
        control = Mth.clamp(tag.getIntOr("Control", 0), 0, 2);
        number = Mth.clamp(tag.getIntOr("Number", 0), 1, 99);
        image = Mth.clamp(tag.getIntOr("Image", 0), 0, 3);
        targetYaw = finite(tag.getFloatOr("Yaw", 0), 1.4f);
        targetPitch = finite(tag.getFloatOr("Pitch", 0), 1.05f);
        monitorYaw = Mth.clamp(tag.getIntOr("MonitorYaw", 0), -45, 45);
        // Missing keys fall back to the constructor's defaults: -12 pitch for angled monitors, a
        // total of 19 and all ten icon bits.
        monitorPitch = tag.contains("MonitorPitch") ? Mth.clamp(tag.getIntOr("MonitorPitch", 0), -35, 35)
            : kind() == ChamberDecor.MONITOR_ANGLED ? -12 : 0;
        total = tag.contains("Total") ? Mth.clamp(tag.getIntOr("Total", 0), 1, 99) : 19;
        icons = tag.contains("Icons") ? tag.getIntOr("Icons", 0) & 0x3FF : 1023;
        monitorShapes = null;
    }

    private static float finite(float value, float limit) {
        return Float.isFinite(value) ? Mth.clamp(value, -limit, limit) : 0;
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Carries the kind's ordinal in x rather than the block's position, and writeScreenOpeningData
     * sends that value to the client.
     */
    @Override public BlockPos screenPosition() {
        return new BlockPos(kind().ordinal(), 0, 0);
    }

    @Override public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(screenPosition());
    }

    @Override public Component getDisplayName() {
        return Component.translatable("block.justify_portal_gun." + kind().id);
    }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Players without permission get null, so no menu is created.
        return PortalAuthoringScreenHandler.permitted(player) ? new ChamberDecorScreenHandler(id, inventory, this) : null;
    }

    public AABB getRenderBoundingBox() {
        return ChamberDecorBlock.bounds(worldPosition, getBlockState()).inflate(kind().monitor() ? .65 : .2);
    }
}
