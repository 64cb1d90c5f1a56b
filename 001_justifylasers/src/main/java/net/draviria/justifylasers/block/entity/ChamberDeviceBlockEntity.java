/*
 * Drives one chamber device block, which is a button, a door or a portal emitter depending on the
 * block it sits in. All three kinds share one set of settings and state. On the server, tick works
 * out whether the device should be active from timers, latches, redstone and entities in the door
 * passage. setActive then records where the animation starts, updates neighbours and plays sounds.
 * Doors then write an OPEN stage into each of their cells. Emitters register or remove a portal
 * endpoint in PortalNetwork, keyed by a UUID built from the dimension and channel. The screen
 * reads and writes settings through numbered keys, and sync pushes each change to clients.
 */
package net.draviria.justifylasers.block.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.block.ChamberDeviceBlock;
import net.draviria.justifylasers.chamber.ChamberDevice;
import net.draviria.justifylasers.chambers.ChamberTimeline;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.portal.PortalAudio;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalPair;
import net.draviria.justifylasers.portal.PortalPalette;
import net.draviria.justifylasers.portal.TemporalPortals;
import net.draviria.justifylasers.redstone.RedstoneSides;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ChamberDeviceBlockEntity extends LaserBlockEntity
        implements LaserScreenFactory {
    /**
     * Client-side ticks are handed to this hook instead of running server logic; it does nothing
     * until something replaces it.
     */
    public static Consumer<ChamberDeviceBlockEntity> clientTicker = device -> {};
    /**
     * Upper bound in game ticks for the timer setting and for the remaining-time value reported
     * under key 12.
     */
    public static final int MAX_TIMER = 12000;
    public static final int MAX_CHANNEL = 32767;

    private boolean enabled = true;
    private boolean retrigger = true;
    private boolean sounds = true;
    /**
     * When false, activate ignores doors, and tick stops adding the timed opening for doors.
     */
    private boolean manual = true;
    /**
     * When set, a door that would close stays active while a living, non-spectator entity is
     * inside its passage.
     */
    private boolean safe = true;
    /**
     * Selects which endpoint of the channel's pair this emitter fills: orange when true, blue when
     * false.
     */
    private boolean second;
    private boolean active;
    /**
     * Redstone sample from the previous tick, kept so tick can detect a rising edge.
     */
    private boolean lastPower;
    /**
     * Toggle state. A button flips it on each press in control mode 1 and forces it on in mode 2.
     * Doors and emitters flip it on each redstone rising edge, which mode 3 follows.
     */
    private boolean latched;
    /**
     * Mode number. Buttons use 0 timed, 1 toggle, 2 stay-on. Doors and emitters use 0 fixed
     * (emitter on, door off), 1 follow power, 2 inverted power, 3 latched.
     */
    private int control;
    private int timer = 100;
    private int strength = 15;
    private int channel = 1;
    /**
     * Emitter placement result in 0..3: 0 removed, 1 placed, 2 blocked by another frame, 3
     * unsupported, not intact, outside the border or over the pair limit.
     */
    private int status;
    /**
     * Game tick at which a timed activation from activate stops holding the device on.
     */
    private long until;
    /**
     * Long.MIN_VALUE means no transition has been recorded, and progress then snaps straight to 0
     * or 1.
     */
    private long changedAt = Long.MIN_VALUE;
    /**
     * Animation progress captured at the moment of the last change, so a reversal continues from
     * where it was.
     */
    private float from;
    /**
     * Set on load for emitters saved before mount version 100; tick clears it after removing the
     * old aperture.
     */
    private boolean legacyMount;

    public ChamberDeviceBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.CHAMBER_DEVICE_ENTITY, pos, state);
        // Buttons start in timed mode 0; doors and emitters start in mode 1, following redstone
        // power.
        control = kind() == ChamberDevice.BUTTON ? 0 : 1;
    }

    public ChamberDevice kind() {
        return ((ChamberDeviceBlock) getBlockState().getBlock()).kind;
    }

    public boolean active() {
        return active;
    }

    public boolean second() {
        return second;
    }

    /**
     * True only for an enabled, active button in timed mode 0 whose sounds flag is also set.
     */
    public boolean timerRunning() {
        return kind() == ChamberDevice.BUTTON
                && active
                && enabled
                && sounds
                && control == 0;
    }

    /**
     * Only an active button emits redstone; doors and emitters always report 0.
     */
    public int output() {
        return kind() == ChamberDevice.BUTTON && active ? strength : 0;
    }

    public Vec3 center() {
        return ChamberDeviceBlock.center(worldPosition, getBlockState());
    }

    /**
     * Maps keys 0..13 to integers for the screen; unknown keys give 0. Key 12 is the remaining
     * time: with until 1100 and game time 1000 it gives 100, and after expiry it clamps to 0.
     */
    public int value(int key) {
        return switch (key) {
            case 0 -> kind().ordinal();
            case 1 -> enabled ? 1 : 0;
            case 2 -> control;
            case 3 -> timer;
            case 4 -> strength;
            case 5 -> retrigger ? 1 : 0;
            case 6 -> sounds ? 1 : 0;
            case 7 -> manual ? 1 : 0;
            case 8 -> safe ? 1 : 0;
            case 9 -> channel;
            case 10 -> second ? 1 : 0;
            case 11 -> active ? 1 : 0;
            case 12 -> level == null ? 0 : (int) Mth.clamp(
                    until - level.getGameTime(), 0, MAX_TIMER);
            case 13 -> status;
            default -> 0;
        };
    }

    public void setting(int key, int value) {
        if (key == 14 && kind() == ChamberDevice.BUTTON) {
            // Key 14 resets a button to its released state.
            latched = false;
            until = 0L;
            setActive(false);
            sync();
            return;
        }

        // Only keys 1..10 are writable, because keys 0 and 11..13 are derived or runtime state.
        if (key < 1 || key > 10) {
            throw new IllegalArgumentException("Unknown device setting");
        }
        // The comparison uses the raw value before clamping. Sending 20000 for a timer already at
        // 12000 passes this check, clamps back to 12000 and still syncs.
        if (value(key) == value) return;
        if (kind() == ChamberDevice.EMITTER && (key == 9 || key == 10)) {
            // Remove the aperture under the old channel or side before it changes.
            removePortal();
        }
        switch (key) {
            case 1 -> enabled = value != 0;
            // Only doors and emitters accept mode 3, because buttons have no latched redstone
            // mode.
            case 2 -> control = Mth.clamp(value, 0,
                    kind() == ChamberDevice.BUTTON ? 2 : 3);
            case 3 -> timer = Mth.clamp(value, 1, MAX_TIMER);
            case 4 -> strength = Mth.clamp(value, 1, 15);
            case 5 -> retrigger = value != 0;
            case 6 -> sounds = value != 0;
            case 7 -> manual = value != 0;
            case 8 -> safe = value != 0;
            case 9 -> channel = Mth.clamp(value, 1, MAX_CHANNEL);
            case 10 -> second = value != 0;
            default -> throw new IllegalArgumentException(
                    "Unknown device setting");
        }
        // Neighbours are notified as well as clients, because key 4 changes a button's redstone
        // output.
        sync();
        notifyOutput();
    }

    public void activate() {
        if (level == null || level.isClientSide() || !enabled
                || kind() == ChamberDevice.EMITTER) {
            return;
        }
        if (kind() == ChamberDevice.DOOR && !manual) return;
        // In toggle mode 1 each press flips the latch, and mode 2 always sets it. Clearing until
        // makes the latch alone decide the state in tick.
        if (kind() == ChamberDevice.BUTTON && control > 0) {
            latched = control == 2 || !latched;
            until = 0L;
            setActive(latched);
        } else if (!active || retrigger) {
            until = level.getGameTime() + timer;
            setActive(true);
            // setActive returns early when already active, so this save covers the extended until.
            setChanged();
        }
    }

    /**
     * Gives the animation fraction in 0..1, moving from `from` toward 1 when active or toward 0
     * when not. Buttons take 5 ticks and doors and emitters 16. A door reopened at from 0.25 reads
     * 0.75 after 8 ticks (0.25 + 8/16).
     */
    public float progress(float delta) {
        if (level == null || changedAt == Long.MIN_VALUE) {
            return active ? 1f : 0f;
        }
        float duration = kind() == ChamberDevice.BUTTON ? 5f : 16f;
        float time = Mth.clamp(
                (level.getGameTime() - changedAt + delta) / duration,
                0f, 1f);
        return active ? Math.min(1f, from + time) : Math.max(0f, from - time);
    }

    /**
     * Requires a non-null level, which every caller has checked. Progress is sampled before active
     * flips so the new animation starts from the current position.
     */
    private void setActive(boolean next) {
        if (next == active) return;
        from = progress(0f);
        changedAt = level.getGameTime();
        active = next;
        sync();
        notifyOutput();
        if (!sounds || kind() == ChamberDevice.EMITTER) return;
        // Sound slots 0 and 1 belong to buttons and 2 and 3 to doors, for turning on and off; a
        // null slot plays nothing.
        int sound = kind() == ChamberDevice.BUTTON
                ? (next ? 0 : 1)
                : (next ? 2 : 3);
        SoundEvent event = ModPortals.CHAMBER_SOUNDS[sound];
        if (event != null) {
            level.playSound(null, center().x, center().y, center().z,
                    event, SoundSource.BLOCKS, 0.7f, 1f);
        }
    }

    /**
     * Besides each cell's own neighbours, updates the neighbours of the block one step against UP,
     * so blocks behind the mount see the new output too.
     */
    private void notifyOutput() {
        if (level == null || kind() != ChamberDevice.BUTTON) return;
        for (BlockPos cell : ChamberDeviceBlock.cells(
                worldPosition, getBlockState())) {
            level.updateNeighborsAt(cell, getBlockState().getBlock());
            level.updateNeighborsAt(cell.relative(
                    getBlockState().getValue(ChamberDeviceBlock.UP)
                            .getOpposite()), getBlockState().getBlock());
        }
    }

    public static void tick(
            Level world, BlockPos pos, BlockState state,
            ChamberDeviceBlockEntity device) {
        if (world.isClientSide()) {
            clientTicker.accept(device);
            return;
        }
        if (!(world instanceof ServerLevel serverWorld)) return;
        List<BlockPos> cells = ChamberDeviceBlock.cells(pos, state);
        // If any cell's chunk is unloaded, the whole tick is skipped so that no partial state is
        // read or written.
        for (BlockPos cell : cells) {
            if (!world.hasChunkAt(cell)) return;
        }
        boolean next;
        if (device.kind() == ChamberDevice.BUTTON) {
            // A button is on while its latch holds in modes 1 and 2, or until the timer expires in
            // mode 0; disabling it forces it off.
            next = device.enabled && (device.control > 0
                    ? device.latched
                    : world.getGameTime() < device.until);
        } else {
            boolean power = RedstoneSides.sample(world, cells).enable();
            // The latch toggles on every rising edge whatever the mode, so switching to mode 3
            // picks up the current toggle state.
            if (power && !device.lastPower) {
                device.latched = !device.latched;
                device.setChanged();
            }
            device.lastPower = power;
            next = device.enabled && switch (device.control) {
                case 0 -> device.kind() == ChamberDevice.EMITTER;
                case 1 -> power;
                case 2 -> !power;
                default -> device.latched;
            };
            if (device.kind() == ChamberDevice.DOOR) {
                // A manual press from activate can open the door on top of the redstone rule.
                next |= device.enabled && device.manual
                        && world.getGameTime() < device.until;
                // The passage scan runs only while the door is not fully closed. The passage box
                // is inflated by 0.08, and any living non-spectator entity inside keeps the door
                // active.
                if (!next && device.safe && device.progress(0f) > 0f) {
                    next = !world.getEntities((Entity) null,
                            ChamberDeviceBlock.passage(pos, state).inflate(0.08),
                            entity -> entity.isAlive()
                                    && !entity.isSpectator()).isEmpty();
                }
            }
        }
        // No-op when the state is unchanged, so sounds and updates fire only on transitions.
        device.setActive(next);

        if (device.kind() == ChamberDevice.EMITTER) {
            if (device.legacyMount) {
                // Emitters saved before mount version 100 placed their
                // aperture one block further along the normal; retract it once.
                PortalFrame old = device.frame();
                PortalFrame legacy = new PortalFrame(old.center().add(old.normal()),
                        old.face(), old.up(), old.width(), old.height());
                // The endpoint is removed silently, passing false for sounds, because this only
                // moves the frame to its current position.
                PortalNetwork.removeEndpoint(serverWorld, device.channel(),
                        device.second, legacy, false);
                device.legacyMount = false;
                device.setChanged();
            }
            // Runs every tick, so a blocked or unsupported emitter retries and a placed one is
            // rechecked.
            if (next) {
                device.ensurePortal(serverWorld);
            } else {
                device.removePortal();
            }
        } else if (device.kind() == ChamberDevice.DOOR) {
            // Converts progress to a stage from 0 to 16, so progress 0.5 gives 8. Only cells
            // holding this block with the matching PART index are rewritten, and only when the
            // origin's stage differs.
            int stage = Mth.clamp(Math.round(device.progress(0f) * 16f),
                    0, 16);
            if (state.getValue(ChamberDeviceBlock.OPEN) != stage) {
                for (int i = 0; i < cells.size(); i++) {
                    BlockPos lower = cells.get(i);
                    BlockState existing = world.getBlockState(lower);
                    if (existing.is(state.getBlock())
                            && existing.getValue(ChamberDeviceBlock.PART) == i) {
                        world.setBlock(lower,
                                existing.setValue(ChamberDeviceBlock.OPEN, stage),
                                Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /**
     * Name-based UUID from the dimension id and channel number, so every emitter on the same
     * channel in one dimension shares a pair. In era 1 of the timeline the id goes through
     * TemporalPortals.future. Needs a non-null level.
     */
    public UUID channel() {
        UUID seed = UUID.nameUUIDFromBytes(
                ("justify:autoportal:"
                        + level.dimension().identifier()
                        + ":" + channel)
                        .getBytes(StandardCharsets.UTF_8));
        ChamberTimeline timeline =
                TemporalPortals.timeline(level);
        return timeline != null && timeline.era(
                Vec3.atCenterOf(worldPosition)) == 1
                ? TemporalPortals.future(seed)
                : seed;
    }

    /**
     * The aperture sits 0.488 blocks back from the device center against FACING, is oriented by
     * FACING and UP, and measures 1.5 by 2.35.
     */
    public PortalFrame frame() {
        BlockState state = getBlockState();
        return new PortalFrame(
                center().add(Vec3.atLowerCornerOf(
                        state.getValue(ChamberDeviceBlock.FACING).getUnitVec3i())
                        .scale(-0.488)),
                state.getValue(ChamberDeviceBlock.FACING),
                state.getValue(ChamberDeviceBlock.UP), 1.5, 2.35);
    }

    /**
     * Lets other code confirm that a frame is still backed by its emitter. It looks at the cell
     * 0.1 along the frame normal, and requires an emitter there that is active, has an equal
     * frame, is intact and is supported.
     */
    public static boolean supports(Level world, PortalFrame frame) {
        BlockPos cell = BlockPos.containing(
                frame.center().add(frame.normal().scale(0.1)));
        BlockState state = world.getBlockState(cell);
        if (!(state.getBlock() instanceof ChamberDeviceBlock block)
                || block.kind != ChamberDevice.EMITTER) return false;
        return world.getBlockEntity(
                ChamberDeviceBlock.origin(cell, state))
                instanceof ChamberDeviceBlockEntity device
                && device.active && device.frame().equals(frame)
                && device.intact()
                && ChamberDeviceBlock.supported(world,
                        device.getBlockPos(), device.getBlockState());
    }

    private boolean intact() {
        BlockState state = getBlockState();
        int part = 0;
        // Every cell must hold this block with PART equal to its index and the same FACING and UP;
        // part++ advances the expected index per cell.
        for (BlockPos cell : ChamberDeviceBlock.cells(worldPosition, state)) {
            BlockState other = level.getBlockState(cell);
            if (!other.is(state.getBlock())
                    || other.getValue(ChamberDeviceBlock.PART)
                    != part++
                    || other.getValue(ChamberDeviceBlock.FACING)
                    != state.getValue(ChamberDeviceBlock.FACING)
                    || other.getValue(ChamberDeviceBlock.UP)
                    != state.getValue(ChamberDeviceBlock.UP)) return false;
        }
        return true;
    }

    /**
     * Checks run in order: support (3), already placed here (1), slot taken by another frame (2),
     * not intact or outside the world border (3), overlap with any existing frame (2), pair limit
     * (3). Only after all pass does it store the pair with this slot filled.
     */
    private void ensurePortal(ServerLevel world) {
        if (!ChamberDeviceBlock.supported(world, worldPosition,
                getBlockState())) {
            removePortal();
            setStatus(3);
            return;
        }
        UUID id = channel();
        ChamberTimeline timeline =
                TemporalPortals.timeline(world);
        // In timeline era 0 the channel id is registered as its own temporal counterpart before
        // the pair is looked up.
        if (timeline != null && timeline.era(
                Vec3.atCenterOf(worldPosition)) == 0) {
            TemporalPortals.register(world, id, id);
        }
        PortalPair pair = PortalNetwork.pair(world, id);
        PortalFrame aperture = frame();
        PortalFrame current = pair == null ? null
                : second ? pair.orange() : pair.blue();
        if (aperture.equals(current)) {
            setStatus(1);
            return;
        }
        if (current != null) {
            setStatus(2);
            return;
        }
        if (!intact() || !world.getWorldBorder().isWithinBounds(
                BlockPos.containing(aperture.center()))) {
            setStatus(3);
            return;
        }
        // Every frame of every pair is tested, including the other slot of this channel, using a
        // 0.03 margin on both boxes.
        for (PortalPair installed : PortalNetwork.pairs(world)) {
            for (PortalFrame frame : new PortalFrame[] {
                    installed.blue(), installed.orange()}) {
                if (frame != null && frame.bounds(0.03)
                        .intersects(aperture.bounds(0.03))) {
                    setStatus(2);
                    return;
                }
            }
        }
        if (pair == null) {
            // A new pair is refused once the network holds 256 pairs; an existing pair can still
            // gain its second endpoint.
            if (PortalNetwork.pairs(world).size() >= 256) {
                setStatus(3);
                return;
            }
            pair = new PortalPair(id, id, PortalPalette.CLASSIC, null, null,
                    -1L, -1L);
        }
        // with fills only the slot selected by second and stamps it with the current game time.
        PortalNetwork.put(world, pair.with(second, aperture,
                world.getGameTime()));
        setStatus(1);
        if (sounds) {
            PortalAudio.play(world, aperture.center(),
                    second ? PortalAudio.Cue.OPEN_ORANGE
                            : PortalAudio.Cue.OPEN_BLUE, 0.8f);
        }
    }

    /**
     * Syncs only when the status changes, so repeated per-tick checks don't send block updates.
     */
    private void setStatus(int value) {
        if (status != value) {
            status = value;
            sync();
        }
    }

    /**
     * Does nothing for non-emitters or off the server. It uses the current channel, second and
     * frame, so setting calls it before those change.
     */
    public void removePortal() {
        if (kind() == ChamberDevice.EMITTER
                && level instanceof ServerLevel serverLevel) {
            PortalNetwork.removeEndpoint(serverLevel, channel(), second,
                    frame(), sounds);
            setStatus(0);
        }
    }

    /**
     * Marks the entity for saving and sends a block update so clients get getUpdatePacket's data.
     */
    private void sync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(),
                    getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void writeLaserNbt(
            CompoundTag nbt, InventoryNbt inventory) {
        nbt.putBoolean("Enabled", enabled);
        nbt.putBoolean("Retrigger", retrigger);
        nbt.putBoolean("Sounds", sounds);
        nbt.putBoolean("Manual", manual);
        nbt.putBoolean("Safe", safe);
        nbt.putBoolean("Second", second);
        nbt.putBoolean("Active", active);
        nbt.putBoolean("LastPower", lastPower);
        nbt.putBoolean("Latched", latched);
        nbt.putInt("Control", control);
        nbt.putInt("Timer", timer);
        nbt.putInt("Strength", strength);
        nbt.putInt("Channel", channel);
        nbt.putLong("Until", until);
        nbt.putLong("ChangedAt", changedAt);
        nbt.putFloat("From", from);
        nbt.putInt("Status", status);
        // The version marker lets readLaserNbt tell newer saves from older emitters.
        nbt.putInt("MountVersion", 100);
    }

    @Override
    protected void readLaserNbt(
            CompoundTag nbt, InventoryNbt inventory) {
        // An empty tag keeps the constructor defaults. Otherwise missing keys fall back to false
        // or 0: a missing "Sounds" gives false, and a missing "Timer" gives 0, clamped to 1.
        if (nbt.isEmpty()) return;
        enabled = nbt.getBooleanOr("Enabled", false);
        retrigger = nbt.getBooleanOr("Retrigger", false);
        sounds = nbt.getBooleanOr("Sounds", false);
        manual = nbt.getBooleanOr("Manual", false);
        safe = nbt.getBooleanOr("Safe", false);
        second = nbt.getBooleanOr("Second", false);
        active = nbt.getBooleanOr("Active", false);
        lastPower = nbt.getBooleanOr("LastPower", false);
        latched = nbt.getBooleanOr("Latched", false);
        control = Mth.clamp(nbt.getIntOr("Control", 0), 0,
                kind() == ChamberDevice.BUTTON ? 2 : 3);
        timer = Mth.clamp(nbt.getIntOr("Timer", 0), 1, MAX_TIMER);
        strength = Mth.clamp(nbt.getIntOr("Strength", 0), 1, 15);
        channel = Mth.clamp(nbt.getIntOr("Channel", 0), 1, MAX_CHANNEL);
        until = nbt.getLongOr("Until", 0L);
        // A missing ChangedAt restores the no-transition marker, so progress snaps instead of
        // animating.
        changedAt = nbt.contains("ChangedAt")
                ? nbt.getLongOr("ChangedAt", 0L)
                : Long.MIN_VALUE;
        // A NaN or infinite From resets to 0; finite values are clamped into 0..1.
        from = Float.isFinite(nbt.getFloatOr("From", 0f))
                ? Mth.clamp(nbt.getFloatOr("From", 0f), 0f, 1f)
                : 0f;
        status = Mth.clamp(nbt.getIntOr("Status", 0), 0, 3);
        // A missing MountVersion counts as older than 100, so the legacy aperture cleanup runs
        // once for that emitter.
        legacyMount = kind() == ChamberDevice.EMITTER
                && nbt.getIntOr("MountVersion", 0) < 100;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Not a world position: the kind ordinal is packed into x and sent as screen opening data.
     */
    @Override
    public BlockPos screenPosition() {
        return new BlockPos(kind().ordinal(), 0, 0);
    }

    @Override
    public void writeScreenOpeningData(
            ServerPlayer player, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(screenPosition());
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(
                "block.justify_portal_gun." + kind().id);
    }

    @Override
    public AbstractContainerMenu createMenu(
            int id, Inventory inventory, Player player) {
        // Returns no menu for players that PortalAuthoringScreenHandler.permitted rejects.
        return PortalAuthoringScreenHandler.permitted(player)
                ? new ChamberDeviceScreenHandler(id, inventory, this)
                : null;
    }

    /**
     * Starts from the device bounds inflated by 0.15. Doors are widened by 1.5 blocks to each side
     * along their right direction.
     */
    public AABB getRenderBoundingBox() {
        AABB bounds = ChamberDeviceBlock.bounds(worldPosition, getBlockState())
                .inflate(0.15);
        if (kind() == ChamberDevice.DOOR) {
            Vec3 side = Vec3.atLowerCornerOf(ChamberDeviceBlock.right(getBlockState())
                    .getUnitVec3i()).scale(1.5);
            bounds = bounds.minmax(bounds.move(side)).minmax(
                    bounds.move(side.scale(-1)));
        }
        return bounds;
    }
}
