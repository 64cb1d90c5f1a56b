/*
 * Runs the three kinds of chamber device (button, door, emitter) from one block entity that ticks
 * on the server. Each tick works out whether the device should be active: buttons use a latch or a
 * timer deadline, while doors and emitters sample redstone and toggle a latch on each rising edge.
 * Doors also open for manual use and stay held open while something stands in their passage.
 * setActive records where the animation starts, syncs clients and updates neighbours. Emitters
 * then keep one endpoint of a portal pair in PortalNetwork while active, and doors write their
 * animation stage into block state; settings are read and written through numeric keys.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.block.ChamberDeviceBlock;
import net.draviria.justifylasers.loader.neoforge.chamber.ChamberDevice;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberTimeline;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.portal.PortalAudio;
import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.PortalPair;
import net.draviria.justifylasers.loader.neoforge.portal.PortalPalette;
import net.draviria.justifylasers.loader.neoforge.portal.TemporalPortals;
import net.draviria.justifylasers.loader.neoforge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ChamberDeviceBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Does nothing by default; tick passes every client-side instance here and skips the server
     * logic.
     */
    public static Consumer<ChamberDeviceBlockEntity> clientTicker = be -> { };
    /**
     * Caps the timer setting and the remaining-ticks value reported under key 12.
     */
    public static final int MAX_TIMER = 12000;
    public static final int MAX_CHANNEL = Short.MAX_VALUE;
    /**
     * second picks which endpoint of a pair an emitter fills: the orange one when true, the blue
     * one when false.
     */
    private boolean enabled = true, retrigger = true, sounds = true, manual = true, safe = true, second;
    /**
     * lastPower holds the previous redstone sample so tick can spot a rising edge; latched is the
     * toggle state used by the latch control modes.
     */
    private boolean active, lastPower, latched;
    /**
     * status is set by ensurePortal and removePortal: 1 when the endpoint is in place, 2 when
     * another frame holds or overlaps the spot, 3 when placement is impossible, and 0 after
     * removal.
     */
    private int control, timer = 100, strength = 15, channel = 1, status;
    /**
     * until is a game-time deadline for timed activation; changedAt is the tick of the last state
     * flip, and Long.MIN_VALUE means none has been recorded, so progress snaps to 0 or 1.
     */
    private long until, changedAt = Long.MIN_VALUE;
    /**
     * Progress at the moment of the last flip, so reversing mid-motion continues from the current
     * position.
     */
    private float from;
    /**
     * Set when loaded data lacks the current mount version; tick uses it once to remove the old
     * endpoint.
     */
    private boolean legacyMount;

    public ChamberDeviceBlockEntity(BlockPos p, BlockState s) {
        super(ModPortals.CHAMBER_DEVICE_ENTITY, p, s);
        // Buttons start in mode 0 (timed pulse); other kinds start in mode 1 (follow redstone
        // power).
        control = kind() == ChamberDevice.BUTTON ? 0 : 1;
    }

    public ChamberDevice kind() { return ((ChamberDeviceBlock) getBlockState().getBlock()).kind; }
    public boolean active() { return active; }
    public boolean second() { return second; }
    public boolean timerRunning() { return kind() == ChamberDevice.BUTTON && active && enabled && sounds && control == 0; }
    /**
     * Only an active button emits redstone; every other kind reports 0.
     */
    public int output() { return kind() == ChamberDevice.BUTTON && active ? strength : 0; }
    public Vec3 center() { return ChamberDeviceBlock.center(worldPosition, getBlockState()); }

    /**
     * Keys 1–10 mirror setting's keys. Key 12 is the remaining ticks, e.g. until 1100 at game time
     * 1000 gives 100, clamped to 0..MAX_TIMER.
     */
    public int value(int key) { return switch (key) { case 0 -> kind().ordinal(); case 1 -> enabled ? 1 : 0;
        case 2 -> control; case 3 -> timer; case 4 -> strength; case 5 -> retrigger ? 1 : 0;
        case 6 -> sounds ? 1 : 0; case 7 -> manual ? 1 : 0; case 8 -> safe ? 1 : 0; case 9 -> channel;
        case 10 -> second ? 1 : 0; case 11 -> active ? 1 : 0;
        case 12 -> level == null ? 0 : (int) Mth.clamp(until - level.getGameTime(), 0L, MAX_TIMER);
        case 13 -> status; default -> 0; }; }

    public void setting(int key, int value) {
        // Key 14 is a reset action rather than a stored value: it clears the latch and the
        // deadline, then deactivates the button, before the 1–10 range check below.
        if (key == 14 && kind() == ChamberDevice.BUTTON) {
            latched = false;
            until = 0;
            setActive(false);
            sync();
            return;
        }
        if (key < 1 || key > 10) throw new IllegalArgumentException("Unknown device setting");
        // The raw value is compared before clamping, so an out-of-range request still goes on to
        // clamp and sync.
        if (value(key) == value) return;
        // removePortal finds the endpoint through the current channel and side, so it must run
        // before either of them changes.
        if (kind() == ChamberDevice.EMITTER && (key == 9 || key == 10)) removePortal();
        switch (key) {
            case 1 -> enabled = value != 0;
            // Buttons allow modes 0–2; doors and emitters allow 0–3, where 3 is the redstone
            // latch.
            case 2 -> control = Mth.clamp(value, 0, kind() == ChamberDevice.BUTTON ? 2 : 3);
            case 3 -> timer = Mth.clamp(value, 1, MAX_TIMER);
            case 4 -> strength = Mth.clamp(value, 1, 15);
            case 5 -> retrigger = value != 0;
            case 6 -> sounds = value != 0;
            case 7 -> manual = value != 0;
            case 8 -> safe = value != 0;
            case 9 -> channel = Mth.clamp(value, 1, MAX_CHANNEL);
            case 10 -> second = value != 0;
            default -> throw new IllegalArgumentException("Unknown device setting");
        }
        sync();
        notifyOutput();
    }

    public void activate() {
        // Manual use, server side only; a disabled device ignores it, and so does an emitter.
        if (level == null || level.isClientSide() || !enabled || kind() == ChamberDevice.EMITTER) return;
        if (kind() == ChamberDevice.DOOR && !manual) return;
        // Mode 1 flips the latch and mode 2 forces it on. The deadline is cleared because tick
        // reads only the latch in these modes.
        if (kind() == ChamberDevice.BUTTON && control > 0) {
            latched = control == 2 || !latched;
            until = 0;
            setActive(latched);
        } else if (!active || retrigger) {
            until = level.getGameTime() + timer;
            setActive(true);
            // setActive returns early when already active, so a deadline that was only extended
            // would otherwise not be marked for saving.
            setChanged();
        }
    }

    /**
     * Moves linearly over 5 ticks for buttons and 16 for the other kinds, starting from the stored
     * from value. Example: a door opening from 0.25 reaches 0.25 + 8/16 = 0.75 eight ticks later.
     */
    public float progress(float delta) {
        if (level == null || changedAt == Long.MIN_VALUE) return active ? 1 : 0;
        float duration = kind() == ChamberDevice.BUTTON ? 5 : 16;
        float step = Mth.clamp((level.getGameTime() - changedAt + delta) / duration, 0f, 1f);
        return active ? Math.min(1f, from + step) : Math.max(0f, from - step);
    }

    private void setActive(boolean next) {
        if (next == active) return;
        // Progress is taken before active flips, so the new animation starts where the old one
        // stood.
        from = progress(0);
        changedAt = level.getGameTime();
        active = next;
        sync();
        notifyOutput();
        if (sounds && kind() != ChamberDevice.EMITTER) {
            // Sound slots: 0 and 1 are button press and release, 2 and 3 are opening and closing
            // for the other kinds; an empty slot plays nothing.
            int sound = kind() == ChamberDevice.BUTTON ? (next ? 0 : 1) : next ? 2 : 3;
            SoundEvent event = ModPortals.CHAMBER_SOUNDS[sound];
            if (event != null) level.playSound(null, center().x, center().y, center().z, event, SoundSource.BLOCKS, 0.7f, 1f);
        }
    }

    private void notifyOutput() {
        // Only buttons drive redstone. Neighbours are updated at each cell and at the block behind
        // it, opposite the UP direction.
        if (level == null || kind() != ChamberDevice.BUTTON) return;
        for (BlockPos p : ChamberDeviceBlock.cells(worldPosition, getBlockState())) {
            level.updateNeighborsAt(p, getBlockState().getBlock());
            level.updateNeighborsAt(p.relative(getBlockState().getValue(ChamberDeviceBlock.UP).getOpposite()), getBlockState().getBlock());
        }
    }

    public static void tick(Level w, BlockPos p, BlockState s, ChamberDeviceBlockEntity be) {
        if (w.isClientSide()) { clientTicker.accept(be); return; }
        if (!(w instanceof ServerLevel server)) return;
        List<BlockPos> cells = ChamberDeviceBlock.cells(p, s);
        // The whole tick is skipped until every cell's chunk is loaded, so redstone sampling and
        // the entity scan never read unloaded areas.
        for (BlockPos cell : cells) if (!w.hasChunkAt(cell)) return;
        boolean next;
        // A latched-mode button follows its latch; a pulse-mode button stays on until game time
        // reaches until.
        if (be.kind() == ChamberDevice.BUTTON) next = be.enabled && (be.control > 0 ? be.latched : w.getGameTime() < be.until);
        else {
            boolean power = RedstoneSides.sample(w, cells).enable();
            // A rising edge flips the latch that control mode 3 follows.
            if (power && !be.lastPower) { be.latched = !be.latched; be.setChanged(); }
            be.lastPower = power;
            // In mode 0 an emitter is always on, while a door opens only through the manual
            // deadline below.
            next = be.enabled && switch (be.control) { case 0 -> be.kind() == ChamberDevice.EMITTER; case 1 -> power; case 2 -> !power; default -> be.latched; };
            if (be.kind() == ChamberDevice.DOOR) {
                next |= be.enabled && be.manual && w.getGameTime() < be.until;
                // Safety hold: a door that would close while still partly open stays open as long
                // as any living non-spectator entity touches its passage, inflated by 0.08.
                if (!next && be.safe && be.progress(0) > 0) next = !w.getEntities((Entity) null,
                    ChamberDeviceBlock.passage(p, s).inflate(0.08), e -> e.isAlive() && !e.isSpectator()).isEmpty();
            }
        }
        be.setActive(next);
        // Older mounts placed the aperture one block further along the normal; drop that endpoint once.
        if (be.kind() == ChamberDevice.EMITTER) {
            if (be.legacyMount) {
                // The legacy frame is the current frame shifted by one unit along its normal.
                PortalFrame old = be.frame(), legacy = new PortalFrame(old.center().add(old.normal()), old.face(), old.up(), old.width(), old.height());
                PortalNetwork.removeEndpoint(server, be.channel(), be.second, legacy, false);
                be.legacyMount = false;
                be.setChanged();
            }
            // Runs every tick while active, so the endpoint is re-placed or its status updated
            // whenever conditions change.
            if (next) be.ensurePortal(server); else be.removePortal();
        } else if (be.kind() == ChamberDevice.DOOR) {
            // Maps progress to stages 0–16, e.g. 0.5 gives 8. Only cells holding this block with a
            // PART matching their index are rewritten.
            int stage = Mth.clamp(Math.round(be.progress(0) * 16), 0, 16);
            if (s.getValue(ChamberDeviceBlock.OPEN) != stage) for (int i = 0; i < cells.size(); i++) {
                BlockPos cell = cells.get(i); BlockState state = w.getBlockState(cell);
                if (state.is(s.getBlock()) && state.getValue(ChamberDeviceBlock.PART) == i)
                    w.setBlock(cell, state.setValue(ChamberDeviceBlock.OPEN, stage), Block.UPDATE_ALL);
            }
        }
    }

    public UUID channel() {
        // A name-based UUID from the dimension and channel number, so the same number in two
        // dimensions gives separate pairs. Emitters in era 1 of a timeline get the future variant.
        UUID base = UUID.nameUUIDFromBytes(("justify:autoportal:" + level.dimension().identifier() + ":" + channel).getBytes(StandardCharsets.UTF_8));
        ChamberTimeline t = TemporalPortals.timeline(level);
        return t != null && t.era(Vec3.atCenterOf(worldPosition)) == 1 ? TemporalPortals.future(base) : base;
    }

    /**
     * The aperture sits 0.488 blocks back against FACING from the device centre and measures 1.5
     * by 2.35.
     */
    public PortalFrame frame() { BlockState s = getBlockState(); return new PortalFrame(center().add(Vec3.atLowerCornerOf(s.getValue(ChamberDeviceBlock.FACING).getUnitVec3i()).scale(-0.488)),
        s.getValue(ChamberDeviceBlock.FACING), s.getValue(ChamberDeviceBlock.UP), 1.5, 2.35); }

    /**
     * Confirms that a frame is still backed by its emitter: the block 0.1 along the normal must be
     * an emitter whose origin entity is active, owns exactly this frame, and is intact and
     * supported.
     */
    public static boolean supports(Level w, PortalFrame frame) {
        BlockPos p = BlockPos.containing(frame.center().add(frame.normal().scale(0.1)));
        BlockState s = w.getBlockState(p);
        if (!(s.getBlock() instanceof ChamberDeviceBlock block) || block.kind != ChamberDevice.EMITTER) return false;
        return w.getBlockEntity(ChamberDeviceBlock.origin(p, s)) instanceof ChamberDeviceBlockEntity be && be.active && be.frame().equals(frame)
            && be.intact() && ChamberDeviceBlock.supported(w, be.getBlockPos(), be.getBlockState());
    }

    /**
     * Each cell, in the order cells returns them, must be this block with a PART equal to its
     * index and the same FACING and UP as the origin.
     */
    private boolean intact() {
        int part = 0; BlockState s = getBlockState();
        for (BlockPos p : ChamberDeviceBlock.cells(worldPosition, s)) { BlockState other = level.getBlockState(p);
            if (!(other.is(s.getBlock()) && other.getValue(ChamberDeviceBlock.PART) == part++ && other.getValue(ChamberDeviceBlock.FACING) == s.getValue(ChamberDeviceBlock.FACING) && other.getValue(ChamberDeviceBlock.UP) == s.getValue(ChamberDeviceBlock.UP))) return false; }
        return true;
    }

    /**
     * Checks run in order: support, whether the slot already holds this frame, whether it holds
     * another, integrity and world border, overlap with other endpoints, and the pair limit. Only
     * then is the endpoint written.
     */
    private void ensurePortal(ServerLevel w) {
        if (!ChamberDeviceBlock.supported(w, worldPosition, getBlockState())) { removePortal(); setStatus(3); return; }
        UUID id = channel(); ChamberTimeline timeline = TemporalPortals.timeline(w);
        // In era 0 the id is registered with TemporalPortals, paired with itself.
        if (timeline != null && timeline.era(Vec3.atCenterOf(worldPosition)) == 0) TemporalPortals.register(w, id, id);
        PortalPair pair = PortalNetwork.pair(w, id); PortalFrame aperture = frame(), current = pair == null ? null : second ? pair.orange() : pair.blue();
        if (aperture.equals(current)) { setStatus(1); return; }
        // A different frame already occupies this side, so it is left alone and reported as
        // blocked.
        if (current != null) { setStatus(2); return; }
        if (!intact() || !w.getWorldBorder().isWithinBounds(BlockPos.containing(aperture.center()))) { setStatus(3); return; }
        // Any endpoint of any pair overlapping this aperture, with both bounds inflated by 0.03,
        // blocks placement.
        for (PortalPair other : PortalNetwork.pairs(w)) for (PortalFrame f : new PortalFrame[] { other.blue(), other.orange() })
            if (f != null && f.bounds(0.03).intersects(aperture.bounds(0.03))) { setStatus(2); return; }
        if (pair == null) {
            // A new pair is refused once 256 pairs exist.
            if (PortalNetwork.pairs(w).size() >= 256) { setStatus(3); return; }
            pair = new PortalPair(id, id, PortalPalette.CLASSIC, null, null, -1L, -1L);
        }
        // Fills only this device's side of the pair and stamps the current game time.
        PortalNetwork.put(w, pair.with(second, aperture, w.getGameTime()));
        setStatus(1);
        if (sounds) PortalAudio.play(w, aperture.center(), second ? PortalAudio.Cue.OPEN_ORANGE : PortalAudio.Cue.OPEN_BLUE, 0.8f);
    }

    /**
     * Syncs only on a real change, so ensurePortal can call it every tick without flooding
     * clients.
     */
    private void setStatus(int value) { if (status != value) { status = value; sync(); } }

    /**
     * Uses the current channel, side and frame, so any change to these must come after this call.
     */
    public void removePortal() { if (kind() == ChamberDevice.EMITTER && level instanceof ServerLevel server) { PortalNetwork.removeEndpoint(server, channel(), second, frame(), sounds); setStatus(0); } }
    private void sync() { setChanged(); if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }

    /**
     * MountVersion 100 marks the current aperture placement; readLaserNbt treats a lower or
     * missing value as a legacy mount.
     */
    @Override protected void writeLaserNbt(CompoundTag n, InventoryNbt inv) { n.putBoolean("Enabled", enabled); n.putBoolean("Retrigger", retrigger); n.putBoolean("Sounds", sounds);
        n.putBoolean("Manual", manual); n.putBoolean("Safe", safe); n.putBoolean("Second", second); n.putBoolean("Active", active); n.putBoolean("LastPower", lastPower); n.putBoolean("Latched", latched);
        n.putInt("Control", control); n.putInt("Timer", timer); n.putInt("Strength", strength); n.putInt("Channel", channel); n.putLong("Until", until); n.putLong("ChangedAt", changedAt); n.putFloat("From", from); n.putInt("Status", status); n.putInt("MountVersion", 100); }
    /**
     * An empty tag keeps the constructor defaults. Otherwise missing keys read as false or 0 and
     * are then clamped, so a missing Timer becomes 1 and a missing Channel becomes 1.
     */
    @Override protected void readLaserNbt(CompoundTag n, InventoryNbt inv) { if (n.isEmpty()) return; enabled = n.getBooleanOr("Enabled", false); retrigger = n.getBooleanOr("Retrigger", false);
        sounds = n.getBooleanOr("Sounds", false); manual = n.getBooleanOr("Manual", false); safe = n.getBooleanOr("Safe", false); second = n.getBooleanOr("Second", false);
        active = n.getBooleanOr("Active", false); lastPower = n.getBooleanOr("LastPower", false); latched = n.getBooleanOr("Latched", false);
        control = Mth.clamp(n.getIntOr("Control", 0), 0, kind() == ChamberDevice.BUTTON ? 2 : 3); timer = Mth.clamp(n.getIntOr("Timer", 0), 1, MAX_TIMER); strength = Mth.clamp(n.getIntOr("Strength", 0), 1, 15);
        // A missing ChangedAt restores the "no transition" marker, so loaded devices show their
        // end state instead of animating.
        channel = Mth.clamp(n.getIntOr("Channel", 0), 1, MAX_CHANNEL); until = n.getLongOr("Until", 0L); changedAt = n.contains("ChangedAt") ? n.getLongOr("ChangedAt", 0L) : Long.MIN_VALUE;
        // A non-finite From falls back to 0; a finite one is clamped to 0..1.
        from = Float.isFinite(n.getFloatOr("From", 0f)) ? Mth.clamp(n.getFloatOr("From", 0f), 0f, 1f) : 0f; status = Mth.clamp(n.getIntOr("Status", 0), 0, 3);
        legacyMount = kind() == ChamberDevice.EMITTER && n.getIntOr("MountVersion", 0) < 100; }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Not a world position: x carries the device kind's ordinal, and writeScreenOpeningData sends
     * it with the menu.
     */
    @Override public BlockPos screenPosition() { return new BlockPos(kind().ordinal(), 0, 0); }
    @Override public void writeScreenOpeningData(ServerPlayer p, FriendlyByteBuf b) { b.writeBlockPos(screenPosition()); }
    @Override public Component getDisplayName() { return Component.translatable("block.justify_portal_gun." + kind().id); }
    /**
     * Players who are not permitted get no menu.
     */
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) { return PortalAuthoringScreenHandler.permitted(p) ? new ChamberDeviceScreenHandler(id, inv, this) : null; }

    public AABB getRenderBoundingBox() {
        AABB bounds = ChamberDeviceBlock.bounds(worldPosition, getBlockState()).inflate(0.15);
        if (kind() == ChamberDevice.DOOR) {
            // A door's render box is widened to cover its shape shifted 1.5 blocks to either side
            // along its right direction.
            Vec3 right = Vec3.atLowerCornerOf(ChamberDeviceBlock.right(getBlockState()).getUnitVec3i()).scale(1.5);
            bounds = bounds.minmax(bounds.move(right)).minmax(bounds.move(right.scale(-1)));
        }
        return bounds;
    }
}
