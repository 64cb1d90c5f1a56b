/*
 * Stores the settings of a chamber decoration block and exposes them to a screen through numbered
 * keys: `value` reads them and `setting` writes them. `setting` clamps each value, then syncs to
 * clients. On the server, `tick` samples redstone every fifth game tick and decides whether the
 * block is active. For the camera kind, it also aims at the nearest visible player within sixteen
 * blocks, and it syncs only when the active flag or the aim changes. Each tick call eases the
 * current camera angles toward their targets. Monitor collision shapes are cached for the current
 * state and angles, and are dropped whenever settings change or NBT is read.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import net.draviria.justifylasers.loader.forge.block.ChamberDecorBlock;
import net.draviria.justifylasers.loader.forge.chamber.ChamberDecor;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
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
    private boolean enabled = true;
    private boolean active = true;
    /**
     * Redstone mode read by `tick`: 0 is always on, 1 is on only when powered, 2 is on only when
     * unpowered.
     */
    private int control;
    private int number = 1;
    private int image;
    private int total = 19;
    // One bit per icon, ten icons in total
    private int icons = (1 << 10) - 1;
    private int monitorYaw;
    private int monitorPitch;
    /**
     * Cache of both monitor part shapes with the state and angles they were built from; `setting`
     * and `readLaserNbt` null it so the next lookup rebuilds it.
     */
    private volatile MonitorShapes monitorShapes;
    /**
     * Camera angles in radians: current, previous tick (for render interpolation) and the target
     * chosen by the server.
     */
    private float yaw;
    private float pitch;
    private float oldYaw;
    private float oldPitch;
    private float targetYaw;
    private float targetPitch;

    public ChamberDecorBlockEntity(BlockPos position, BlockState state) {
        super(ModPortals.CHAMBER_DECOR_ENTITY, position, state);
        // Angled monitors start tilted; `readLaserNbt` falls back to the same -12 when the tag has
        // no MonitorPitch.
        if (kind() == ChamberDecor.MONITOR_ANGLED) {
            monitorPitch = -12;
        }
    }

    public ChamberDecor kind() {
        // Assumes the block is a `ChamberDecorBlock`; any other block would fail the cast.
        return ((ChamberDecorBlock)getBlockState().getBlock()).kind;
    }

    /**
     * Key 0 and key 5 are read-only here, since `setting` rejects them; unknown keys read as 0.
     */
    public int value(int key) {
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

    public VoxelShape monitorShape(int part) {
        BlockState state = getBlockState();
        int yaw = monitorYaw;
        int pitch = monitorPitch;
        // The state, angles and cache are read once into locals so the staleness check and the
        // rebuild use the same values even if another thread replaces the cache.
        MonitorShapes shapes = monitorShapes;
        if (shapes == null || shapes.state != state || shapes.yaw != yaw || shapes.pitch != pitch) {
            shapes = new MonitorShapes(
                state,
                yaw,
                pitch,
                ChamberDecorBlock.monitorShape(state.setValue(ChamberDecorBlock.PART, 0), yaw, pitch),
                ChamberDecorBlock.monitorShape(state.setValue(ChamberDecorBlock.PART, 1), yaw, pitch));
            monitorShapes = shapes;
        }

        // Any part other than 0 gets the second shape.
        return part == 0 ? shapes.first : shapes.second;
    }

    public float yaw(float delta) {
        // For example, delta 0.5 with oldYaw 0 and yaw 0.2 gives 0.1.
        return Mth.lerp(delta, oldYaw, yaw);
    }

    public float pitch(float delta) {
        return Mth.lerp(delta, oldPitch, pitch);
    }

    /**
     * Values are clamped rather than rejected, so a number of 150 is stored as 99; keys 6 and 7
     * are refused for non-monitor kinds. A refused key throws before the cache is cleared or a
     * sync is sent.
     */
    public void setting(int key, int value) {
        switch (key) {
            case 1 -> enabled = value != 0;
            case 2 -> control = Mth.clamp(value, 0, 2);
            case 3 -> number = Mth.clamp(value, 1, 99);
            case 4 -> image = Mth.clamp(value, 0, 3);
            case 6 -> {
                if (!kind().monitor()) {
                    throw new IllegalArgumentException();
                }
                monitorYaw = Mth.clamp(value, -45, 45);
            }
            case 7 -> {
                if (!kind().monitor()) {
                    throw new IllegalArgumentException();
                }
                monitorPitch = Mth.clamp(value, -35, 35);
            }
            case 8 -> total = Mth.clamp(value, 1, 99);
            // Keeps only the low ten bits, so 0x7FF becomes 0x3FF.
            case 9 -> icons = value & ((1 << 10) - 1);
            default -> throw new IllegalArgumentException();
        }
        monitorShapes = null;
        sync();
    }

    public static void tick(Level level, BlockPos position, BlockState state, ChamberDecorBlockEntity decor) {
        // Copying before any update lets `yaw(delta)` and `pitch(delta)` blend between the
        // previous and the current tick.
        decor.oldYaw = decor.yaw;
        decor.oldPitch = decor.pitch;
        // Redstone and camera targeting are only re-evaluated every five ticks on the server
        if (!level.isClientSide && level.getGameTime() % 5L == 0L) {
            boolean powered = RedstoneSides.sample(level, ChamberDecorBlock.cells(position, state)).enable();
            // An unknown control value can never match, but `setting` and `readLaserNbt` keep
            // control in the range 0 to 2.
            boolean active = decor.enabled && (
                decor.control == 0
                    || decor.control == 1 && powered
                    || decor.control == 2 && !powered);
            // A sync is needed when the active flag flips, even for kinds that are not cameras.
            boolean dirty = active != decor.active;
            decor.active = active;
            if (decor.kind() == ChamberDecor.CAMERA) {
                float targetYaw = 0.0F;
                float targetPitch = 0.0F;
                Vec3 center = Vec3.atCenterOf(position);
                Player closest = null;
                // Squared range of 256, so only players strictly closer than sixteen blocks count;
                // each closer match shrinks the limit.
                double distance = 16.0 * 16.0;
                // An inactive camera finds no player, so its targets fall back to zero and it
                // eases back to rest.
                if (active) {
                    for (Player player : level.players()) {
                        double next = player.distanceToSqr(center);
                        if (next < distance
                            && player.isAlive()
                            && !player.isSpectator()
                            && visible(level, position, center, player)) {
                            closest = player;
                            distance = next;
                        }
                    }
                }
                if (closest != null) {
                    Vec3 delta = closest.getEyePosition().subtract(center).normalize();
                    // The conjugate of the block's rotation turns the world direction into the
                    // block's own frame. Yaw is atan2(x, z), so a player straight ahead on +z
                    // gives 0. A player above gives negative pitch. Yaw is clamped to ±1.4 rad and
                    // pitch to ±1.05 rad.
                    Vector3f local = ChamberDecorBlock.rotation(state)
                        .conjugate()
                        .transform(new Vector3f((float)delta.x, (float)delta.y, (float)delta.z));
                    targetYaw = Mth.clamp((float)Math.atan2(local.x, local.z), -1.4F, 1.4F);
                    targetPitch = Mth.clamp((float)-Math.asin(local.y), -1.05F, 1.05F);
                }

                // Target shifts of 0.01 rad or less are ignored: the old target stays and no sync
                // is sent for small drift.
                dirty |= Math.abs(targetYaw - decor.targetYaw) > 0.01D
                    || Math.abs(targetPitch - decor.targetPitch) > 0.01D;
                if (dirty) {
                    decor.targetYaw = targetYaw;
                    decor.targetPitch = targetPitch;
                }
            }

            if (dirty) {
                decor.sync();
            }
        }

        // Each tick closes 22% of the remaining gap; from 0 toward 1.0 this gives 0.22, then
        // 0.3916.
        decor.yaw += (decor.targetYaw - decor.yaw) * 0.22F;
        decor.pitch += (decor.targetPitch - decor.pitch) * 0.22F;
    }

    private static boolean visible(Level level, BlockPos camera, Vec3 center, Player player) {
        // Traces from the player's eyes to the camera centre against collision shapes, ignoring
        // fluids.
        BlockHitResult hit = level.clip(new ClipContext(
            player.getEyePosition(),
            center,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player));
        // The camera counts as visible if the ray hits nothing or stops at the camera block
        // itself.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(camera);
    }

    private void sync() {
        setChanged();
        if (level != null) {
            // Flag 2 sends the block update to clients without a neighbour update, so clients
            // receive the new settings.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Active", active);
        tag.putInt("Control", control);
        tag.putInt("Number", number);
        tag.putInt("Image", image);
        // The targets are saved rather than the current angles, so after loading the camera eases
        // from zero toward the saved aim.
        tag.putFloat("Yaw", targetYaw);
        tag.putFloat("Pitch", targetPitch);
        tag.putInt("MonitorYaw", monitorYaw);
        tag.putInt("MonitorPitch", monitorPitch);
        tag.putInt("Total", total);
        tag.putInt("Icons", icons);
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        // An empty tag leaves every current value untouched.
        if (tag.isEmpty()) {
            return;
        }
        enabled = tag.getBoolean("Enabled");
        active = tag.getBoolean("Active");
        control = Mth.clamp(tag.getInt("Control"), 0, 2);
        number = Mth.clamp(tag.getInt("Number"), 1, 99);
        image = Mth.clamp(tag.getInt("Image"), 0, 3);
        // NaN or infinite values become 0, and finite ones are clamped, so 2.0 is stored as 1.4.
        targetYaw = finite(tag.getFloat("Yaw"), 1.4F);
        targetPitch = finite(tag.getFloat("Pitch"), 1.05F);
        monitorYaw = Mth.clamp(tag.getInt("MonitorYaw"), -45, 45);
        monitorPitch = tag.contains("MonitorPitch")
            ? Mth.clamp(tag.getInt("MonitorPitch"), -35, 35)
            : kind() == ChamberDecor.MONITOR_ANGLED ? -12 : 0;
        // Tags without these keys get the same defaults as a new block: a total of 19 and all ten
        // icons on.
        total = tag.contains("Total") ? Mth.clamp(tag.getInt("Total"), 1, 99) : 19;
        icons = tag.contains("Icons") ? tag.getInt("Icons") & ((1 << 10) - 1) : (1 << 10) - 1;
        monitorShapes = null;
    }

    private static float finite(float value, float limit) {
        return Float.isFinite(value) ? Mth.clamp(value, -limit, limit) : 0.0F;
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // The screen receives the decor kind encoded in the x coordinate
    @Override
    public BlockPos screenPosition() {
        return new BlockPos(kind().ordinal(), 0, 0);
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) {
        // Opening data carries the encoded kind, not the block's world position.
        buffer.writeBlockPos(screenPosition());
    }

    public Component getDisplayName() {
        return Component.translatable("block.justify_portal_gun." + kind().id);
    }

    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Players without authoring permission get no menu object.
        return PortalAuthoringScreenHandler.permitted(player)
            ? new ChamberDecorScreenHandler(id, inventory, this)
            : null;
    }

    public AABB getRenderBoundingBox() {
        // Monitors get wider render padding than other kinds, 0.65 against 0.2 blocks.
        return ChamberDecorBlock.bounds(worldPosition, getBlockState()).inflate(kind().monitor() ? 0.65D : 0.2D);
    }

    @Override
    public Packet getUpdatePacket() {
        return this.toUpdatePacket();
    }

    /**
     * Remembers which state and angles produced the two cached part shapes.
     */
    private record MonitorShapes(BlockState state, int yaw, int pitch, VoxelShape first, VoxelShape second) {
    }
}
