/*
 * Runs a one-slot dropper that turns its template item into a spawned entity through a timed open,
 * hold and close cycle. The static tick works on the server only: it detects trigger edges, counts
 * down a delay and a cooldown, and dry-runs ready to start a cycle. At the OPEN_TICKS mark it
 * calls ready again to place and add the entity. Spawned UUIDs are kept in delivered and mirrored
 * in the shared DropperStorage under the controller id. refreshDeliveries polls that storage to
 * queue replacements, and recallDeliveries uses it to pull deliveries back. The revision counter
 * ties cycles and deliveries to the current template, and every template change bumps it.
 */
package net.draviria.justifylasers.block.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.block.ItemDropperBlock;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.dropper.DropperSpawnFactory;
import net.draviria.justifylasers.dropper.ItemDropperSettings;
import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.gel.GelAudio;
import net.draviria.justifylasers.gel.GelNetwork;
import net.draviria.justifylasers.platform.DropperStorage;
import net.draviria.justifylasers.platform.DropperVersion;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.platform.NbtCompat;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.ItemDropperScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Acts as a Container with one slot that holds at most one item, and as the factory for the
 * dropper's screen.
 */
public final class ItemDropperBlockEntity extends LaserBlockEntity implements LaserScreenFactory, Container {
    public static final int OPEN_TICKS = 32;
    public static final int HOLD_TICKS = 10;
    public static final int CLOSE_TICKS = 32;
    /**
     * Full cycle length is 32 + 10 + 32 = 74 ticks; spawning happens at tick 32 and the close
     * sound plays at tick 42.
     */
    public static final int CYCLE_TICKS = OPEN_TICKS + HOLD_TICKS + CLOSE_TICKS;

    private ItemDropperSettings settings = ItemDropperSettings.DEFAULT;
    /**
     * The template item: it is copied into a spawned entity and never consumed, and its count is
     * forced to 1.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
    /**
     * Maps each spawned entity UUID to the revision that was current when it spawned. Insertion
     * order is kept, so NBT writes and reads list entries oldest first.
     */
    private final Map<UUID, Long> delivered = new LinkedHashMap<>();
    /**
     * Random id that keys this dropper's entries in DropperStorage; replacing it detaches all
     * earlier deliveries from this dropper.
     */
    private UUID controller = UUID.randomUUID();
    private String savedDimension = "";
    /**
     * Long.MIN_VALUE marks that no cycle is running; otherwise it holds the game time at which the
     * current cycle opened.
     */
    private long started = Long.MIN_VALUE;
    /**
     * Bumped on every template change or ownership reset; cycleRevision records its value when a
     * cycle starts, so a later change cancels that cycle's release.
     */
    private long revision;
    private long cycleRevision;
    /**
     * -1 means the delay has not been loaded yet; tick loads settings.delay() when it sees a
     * negative value.
     */
    private int remaining = -1;
    private int cooldown;
    private int status;
    /**
     * Number of removed current-revision deliveries still waiting to be respawned, capped at 16.
     */
    private int pendingReplacements;
    private boolean previousPower;
    /**
     * previousPower and previousEligible hold last tick's values, so tick reacts only to rising
     * edges.
     */
    private boolean previousEligible;
    private boolean queued;
    private boolean released;
    private boolean cycleReplacement;
    private boolean queuedRecall;

    public ItemDropperBlockEntity(BlockPos pos, BlockState state) { super(ModPortals.ITEM_DROPPER_ENTITY, pos, state); }

    public ItemDropperSettings settings() { return settings; }
    public net.minecraft.core.Direction facing() { return getBlockState().getValue(ItemDropperBlock.FACING); }
    public int remaining() { return Math.max(0, remaining); }
    public int activeCount() { return delivered.size(); }
    public int status() { return status; }
    public net.draviria.justifylasers.block.ItemDropperBlock block() { return (net.draviria.justifylasers.block.ItemDropperBlock) getBlockState().getBlock(); }
    @Override public int getContainerSize() { return 1; }
    public int emitterSize() { return block().size(); }
    public Vec3 back() { return block().back(worldPosition, facing()); }
    public Vec3 outlet() { return back().add(Vec3.atLowerCornerOf(facing().getUnitVec3i()).scale(block().depth())); }
    /**
     * Returns -1 when there is no level or the dropper is idle. Otherwise it returns ticks since
     * the cycle opened plus the partial tick, clamped to 0..74. For example, started 1000, game
     * time 1010 and delta 0.5 give 10.5.
     */
    public double cycleAge(float delta) {
        return level == null || started == Long.MIN_VALUE ? -1.0D : Mth.clamp((double) (level.getGameTime() - started) + delta, 0.0D, (double) CYCLE_TICKS);
    }

    public void configure(ItemDropperSettings newSettings) {
        // Changing the enabled flag or redstone mode clears the previous edge state, so a
        // still-eligible dropper counts as a fresh rising edge on the next tick.
        if (settings.enabled() != newSettings.enabled() || settings.redstone() != newSettings.redstone()) previousEligible = false;
        if (settings.replace() && !newSettings.replace()) pendingReplacements = 0;
        if (!newSettings.replaceOnSignal() || !newSettings.enabled()) queuedRecall = false;
        settings = newSettings;
        if (!newSettings.enabled()) queued = false;
        // Drops any running countdown so the next tick reloads the delay from the new settings.
        remaining = -1;
        sync();
    }

    /**
     * Queues one release and loads the delay. It returns false and changes nothing when the
     * dropper is disabled, has no template, or already has a queued release.
     */
    public boolean trigger() {
        if (!settings.enabled() || isEmpty() || queued) return false;
        queued = true;
        queuedRecall = settings.replaceOnSignal();
        remaining = settings.delay();
        setChanged();
        return true;
    }

    /**
     * Iterates over a copy of the keys so storage calls cannot disturb the loop. Entries the
     * storage reports as removed are forgotten. For the rest, the first loaded level holding the
     * entity has it recalled, and the recall is consumed only if that removes the entity.
     * Afterwards the local map is cleared whatever happened to each entity.
     */
    private void recallDeliveries(ServerLevel server) {
        DropperStorage storage = DropperStorage.get(server);
        for (UUID uuid : List.copyOf(delivered.keySet())) {
            storage.data.track(controller, uuid);
            if (storage.data.removed(controller, uuid)) {
                storage.data.forget(controller, uuid);
                continue;
            }
            if (!storage.data.recall(controller, uuid)) continue;
            for (ServerLevel level : server.getServer().getAllLevels()) {
                Entity entity = level.getEntity(uuid);
                if (entity == null) continue;
                FizzlerNetwork.recall(entity);
                if (entity.isRemoved()) storage.data.consumeRecall(uuid);
                break;
            }
        }
        delivered.clear();
        pendingReplacements = 0;
        queuedRecall = false;
        storage.setDirty();
        sync();
    }

    /**
     * Run by tick every 20 game ticks. Each removed delivery is forgotten, and it adds one pending
     * replacement (capped at 16) only if it came from the current revision, replace is on and a
     * template is present.
     */
    private void refreshDeliveries(ServerLevel server) {
        DropperStorage storage = DropperStorage.get(server);
        boolean removedAny = false;
        for (Iterator<Map.Entry<UUID, Long>> iterator = delivered.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<UUID, Long> entry = iterator.next();
            storage.data.track(controller, entry.getKey());
            if (storage.data.removed(controller, entry.getKey())) {
                if (entry.getValue() == revision && settings.replace() && !isEmpty()) pendingReplacements = Math.min(16, pendingReplacements + 1);
                storage.data.forget(controller, entry.getKey());
                iterator.remove();
                removedAny = true;
            }
        }
        storage.setDirty();
        // Clients are resynced only when the tracked count actually changed.
        if (removedAny) sync();
    }

    /**
     * Checks in order: template present, below maxActive, storage room, a spawnable entity, gel
     * spawn limits, then placement. Each failure records a status code. With spawnNow false it
     * stops after the checks and the trial entity is never added. With spawnNow true it goes on to
     * spawn and track the entity.
     */
    private boolean ready(ServerLevel server, boolean spawnNow) {
        if (isEmpty()) { status = 4; return false; }
        if (delivered.size() >= settings.maxActive()) { status = 2; return false; }
        DropperStorage storage = DropperStorage.get(server);
        if (!storage.data.hasRoom()) { status = 5; return false; }
        Entity entity = DropperSpawnFactory.create(server, getItem(0));
        if (entity == null) { status = 3; return false; }
        if (entity instanceof GelBlobEntity blob) {
            PortalConfig config = PortalConfig.get(server);
            if (!GelNetwork.canSpawn(server, worldPosition)) { status = 2; return false; }
            // Gel blobs keep their kind but get a radius scaled by the emitter size with a random
            // factor, and this position as origin.
            blob.configure(blob.kind(), config.blobRadius(emitterSize(), server.getRandom().nextDouble()), worldPosition);
        }
        if (!placeAndCheck(server, entity)) return false;
        status = 0;
        if (!spawnNow) return true;
        // Placement is checked again after initialization, since initialization may change the
        // entity's size.
        DropperVersion.initialize(entity, server);
        if (!placeAndCheck(server, entity)) return false;
        entity.setDeltaMovement(Vec3.atLowerCornerOf(facing().getUnitVec3i()).scale(0.08D));
        DropperVersion.launch(entity, Vec3.atLowerCornerOf(facing().getUnitVec3i()));
        // The UUID is registered in storage before the entity is added; if adding fails, the
        // registration is rolled back.
        if (!storage.data.track(controller, entity.getUUID())) { status = 5; return false; }
        if (!server.addFreshEntity(entity)) {
            storage.data.forget(controller, entity.getUUID());
            storage.setDirty();
            return false;
        }
        storage.setDirty();
        // Tags the delivery with the current revision so refreshDeliveries can tell whether its
        // removal should trigger a replacement.
        delivered.put(entity.getUUID(), revision);
        if (entity instanceof GelBlobEntity blob) GelNetwork.track(blob);
        GelAudio.play(server, entity.getBoundingBox().getCenter(), GelAudio.Cue.DROPPER_RELEASE, 0.6F);
        return true;
    }

    /**
     * Rejects non-finite, non-positive or over-32-block sizes with status 3. Status 1 means the
     * spot is unusable: an unloaded chunk, a position outside the border or build height, a block
     * collision, or an overlapping live non-spectator entity that is not a gel blob.
     */
    private boolean placeAndCheck(ServerLevel server, Entity entity) {
        float width = entity.getBbWidth();
        float height = entity.getBbHeight();
        if (!Float.isFinite(width) || !Float.isFinite(height) || width <= 0 || height <= 0 || width > 32 || height > 32) {
            status = 3;
            return false;
        }
        // The entity is pushed out by half its extent along the facing axis plus 0.04. Facing
        // north with width 0.6, its centre ends 0.34 blocks beyond the outlet.
        double spawnOffset = facing().getAxis() == net.minecraft.core.Direction.Axis.Y ? height / 2D : width / 2D;
        Vec3 spawn = outlet().add(Vec3.atLowerCornerOf(facing().getUnitVec3i()).scale(spawnOffset + 0.04D));
        // Entity positions are at the feet, so half the height is subtracted to centre the box on
        // the spawn point.
        entity.setPos(spawn.subtract(0.0D, height / 2D, 0.0D));
        AABB box = entity.getBoundingBox();
        if (!Double.isFinite(box.minX + box.minY + box.minZ + box.maxX + box.maxY + box.maxZ) || box.maxX - box.minX > 32D || box.maxY - box.minY > 32D || box.maxZ - box.minZ > 32D) {
            status = 3;
            return false;
        }
        // Every block the box touches must be loaded, inside the world border and within build
        // height.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!server.hasChunkAt(pos) || !server.getWorldBorder().isWithinBounds(pos) || server.isOutsideBuildHeight(pos)) {
                status = 1;
                return false;
            }
        }
        if (!server.noCollision(entity, box) || !server.getEntities((Entity) null, box, candidate -> candidate.isAlive()
                && !candidate.isSpectator() && !(candidate instanceof GelBlobEntity)).isEmpty()) {
            status = 1;
            return false;
        }
        return true;
    }

    /**
     * Server-side only. While a cycle runs it handles release, the close sound and the end of the
     * cycle, then returns, so no new cycle can start meanwhile. While idle it runs the queue,
     * cooldown and delay before trying to open a cycle.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, ItemDropperBlockEntity dropper) {
        if (!(level instanceof ServerLevel server)) return;
        if (server.getGameTime() % 20L == 0L) dropper.refreshDeliveries(server);
        boolean power = dropper.block().powered(server, pos, dropper.facing());
        boolean eligible = dropper.settings.active(power) && !dropper.isEmpty();
        // Redstone mode 3 fires on a rising edge of raw power. Other modes fire on a rising edge
        // of eligibility, which also covers a template being inserted while active.
        boolean triggered = dropper.settings.redstone() == 3 ? power && !dropper.previousPower : eligible && !dropper.previousEligible;
        if (triggered) dropper.trigger();
        dropper.previousPower = power;
        dropper.previousEligible = eligible;
        if (dropper.cooldown > 0) dropper.cooldown--;
        if (dropper.started != Long.MIN_VALUE) {
            long age = server.getGameTime() - dropper.started;
            if (age >= OPEN_TICKS && !dropper.released) {
                dropper.released = true;
                // Spawns only if still enabled and the template is unchanged since opening. A
                // replacement cycle also needs replace on and a pending replacement left.
                if (dropper.settings.enabled() && dropper.cycleRevision == dropper.revision
                        && (!dropper.cycleReplacement || dropper.settings.replace() && dropper.pendingReplacements > 0)) {
                    if (dropper.ready(server, true)) {
                        if (dropper.cycleReplacement) dropper.pendingReplacements = Math.max(0, dropper.pendingReplacements - 1);
                    } else if (!dropper.cycleReplacement) dropper.queued = true;
                }
                dropper.sync();
            }
            if (age == OPEN_TICKS + HOLD_TICKS) GelAudio.play(server, dropper.outlet(), GelAudio.Cue.DROPPER_CLOSE, 0.75F);
            if (age >= CYCLE_TICKS) {
                dropper.started = Long.MIN_VALUE;
                // Cooldown covers the rest of the interval after the 74-tick cycle, with a minimum
                // of 1. An interval of 100 gives 26; 40 gives 1.
                dropper.cooldown = Math.max(1, dropper.settings.interval() - CYCLE_TICKS);
                dropper.remaining = -1;
                dropper.sync();
            } else dropper.setChanged();
            return;
        }
        if (!dropper.settings.enabled() || dropper.isEmpty()) {
            dropper.queued = false;
            dropper.remaining = -1;
            dropper.status = dropper.isEmpty() ? 4 : 0;
            return;
        }
        // Removed deliveries are respawned without any trigger when replace is on.
        boolean replacement = dropper.settings.replace() && dropper.pendingReplacements > 0;
        if (!dropper.queued && !replacement) {
            dropper.remaining = -1;
            return;
        }
        if (dropper.cooldown > 0) return;
        if (dropper.remaining < 0) dropper.remaining = dropper.settings.delay();
        if (dropper.remaining > 0) {
            dropper.remaining--;
            dropper.setChanged();
            return;
        }
        // Recall and start attempts happen only on game ticks divisible by 5, so a blocked dropper
        // retries at most four times a second.
        if (dropper.queued && dropper.queuedRecall && server.getGameTime() % 5L == 0L) dropper.recallDeliveries(server);
        if (server.getGameTime() % 5L == 0L && dropper.ready(server, false)) {
            // A queued trigger takes precedence, and a cycle is marked as a replacement only when
            // nothing is queued.
            dropper.cycleReplacement = replacement && !dropper.queued;
            if (!dropper.cycleReplacement) dropper.queued = false;
            dropper.cycleRevision = dropper.revision;
            dropper.started = server.getGameTime();
            dropper.released = false;
            dropper.sync();
            GelAudio.play(server, dropper.outlet(), GelAudio.Cue.DROPPER_OPEN, 0.75F);
        }
    }

    /**
     * Bumping revision cancels a release in progress and makes existing deliveries no longer count
     * toward replacements; queue, countdown and edge state are reset with it.
     */
    private void templateChanged() {
        revision++;
        pendingReplacements = 0;
        queuedRecall = false;
        queued = false;
        remaining = -1;
        previousEligible = false;
        sync();
    }

    @Override public boolean isEmpty() { return items.get(0).isEmpty(); }
    @Override public ItemStack getItem(int slot) { return slot == 0 ? items.get(0) : ItemStack.EMPTY; }
    /**
     * Only slot 0 exists; the revision changes only when something was actually taken out.
     */
    @Override public ItemStack removeItem(int slot, int amount) {
        if (slot != 0 || amount <= 0) return ItemStack.EMPTY;
        ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
        if (!stack.isEmpty()) templateChanged();
        return stack;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        if (slot != 0) return ItemStack.EMPTY;
        ItemStack stack = ContainerHelper.takeItem(items, slot);
        if (!stack.isEmpty()) templateChanged();
        return stack;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot != 0) return;
        ItemStack existing = items.get(0);
        ItemStack replacement = stack.copy();
        if (!replacement.isEmpty()) replacement.setCount(1);
        items.set(0, replacement);
        // Reinserting an equal single item just marks the entity dirty; any other change counts as
        // a new template.
        if (GameVersion.canStack(existing, replacement) && existing.getCount() == replacement.getCount()) setChanged();
        else templateChanged();
    }
    @Override public int getMaxStackSize() { return 1; }
    @Override public void clearContent() {
        if (isEmpty()) return;
        items.set(0, ItemStack.EMPTY);
        templateChanged();
    }
    /**
     * 64.0 is the squared distance, so the player must be within 8 blocks of the block centre.
     */
    @Override public boolean stillValid(Player player) {
        return !isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && player.mayBuild()
                && level == player.level()
                && player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 64.0D
                && level.getBlockEntity(worldPosition) == this
                && level.mayInteract(player, worldPosition);
    }
    /**
     * Storage entries are released only on a server level; the local map and pending count are
     * cleared in every case.
     */
    public void forgetDeliveries() {
        if (level instanceof ServerLevel serverLevel) {
            DropperStorage storage = DropperStorage.get(serverLevel);
            delivered.keySet().forEach(uuid -> storage.data.forget(controller, uuid));
            storage.setDirty();
        }
        delivered.clear();
        pendingReplacements = 0;
    }
    /**
     * A freshly placed dropper gets a new controller id, so it never claims deliveries linked to
     * an earlier id.
     */
    public void placed() { resetOwnership(); sync(); }

    private void resetOwnership() {
        controller = UUID.randomUUID();
        delivered.clear();
        pendingReplacements = 0;
        queuedRecall = false;
        queued = false;
        released = false;
        cycleReplacement = false;
        started = Long.MIN_VALUE;
        remaining = -1;
        cooldown = 0;
        previousPower = false;
        previousEligible = false;
        // Bumping revision also makes any delivery recorded under the old revision ineligible for
        // replacement.
        revision++;
        setChanged();
    }

    private void validateDimension() {
        if (level == null) return;
        String current = level.dimension().identifier().toString();
        // An empty saved dimension means none was recorded yet, so the first assignment only
        // stores the current one.
        if (!savedDimension.isEmpty() && !savedDimension.equals(current)) resetOwnership();
        savedDimension = current;
    }

    @Override public void setLevel(Level level) { super.setLevel(level); validateDimension(); }

    /**
     * Flag 2 sends the block update to clients, so the screen and renderer see the new state.
     */
    private void sync() { setChanged(); if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2); }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        nbt.put("Settings", settings.write());
        // The TemplateVersion marker tells readLaserNbt that the item slot is stored; without it a
        // legacy template is derived from settings.kind().
        nbt.putInt("TemplateVersion", 1);
        inventory.write(nbt, items);
        nbt.store("Controller", UUIDUtil.CODEC, controller);
        // Position and dimension are saved so that loading this data at another spot or in another
        // dimension resets ownership.
        nbt.putLong("ControllerPosition", worldPosition.asLong());
        if (level != null) nbt.putString("ControllerDimension", level.dimension().identifier().toString());
        nbt.putLong("Started", started);
        nbt.putInt("Remaining", remaining);
        nbt.putInt("Cooldown", cooldown);
        nbt.putBoolean("PreviousPower", previousPower);
        nbt.putBoolean("PreviousEligible", previousEligible);
        nbt.putBoolean("Queued", queued);
        nbt.putBoolean("Released", released);
        nbt.putLong("TemplateRevision", revision);
        nbt.putLong("CycleRevision", cycleRevision);
        nbt.putBoolean("CycleReplacement", cycleReplacement);
        nbt.putInt("PendingReplacements", pendingReplacements);
        nbt.putBoolean("QueuedRecall", queuedRecall);
        ListTag list = new ListTag();
        delivered.forEach((uuid, generation) -> {
            CompoundTag entry = new CompoundTag();
            entry.store("Id", UUIDUtil.CODEC, uuid);
            entry.putLong("Generation", generation);
            list.add(entry);
        });
        nbt.put("Delivered", list);
    }

    @Override
    protected void readLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        // Settings are read first because the legacy template and the queuedRecall check depend on
        // them.
        settings = ItemDropperSettings.read(nbt.getCompoundOrEmpty("Settings"));
        items.clear();
        if (nbt.contains("TemplateVersion")) {
            inventory.read(nbt, items);
            if (!items.get(0).isEmpty()) items.get(0).setCount(1);
        } else items.set(0, DropperSpawnFactory.legacyTemplate(settings.kind()));
        controller = nbt.read("Controller", UUIDUtil.CODEC).isPresent() ? nbt.read("Controller", UUIDUtil.CODEC).orElseThrow() : UUID.randomUUID();
        started = nbt.contains("Started") ? nbt.getLongOr("Started", 0L) : Long.MIN_VALUE;
        // Loaded counters are clamped: remaining to -1..12000, cooldown to 0..12000 and pending
        // replacements to 0..16.
        remaining = nbt.contains("Remaining") ? Mth.clamp(nbt.getIntOr("Remaining", 0), -1, 12000) : -1;
        cooldown = Mth.clamp(nbt.getIntOr("Cooldown", 0), 0, 12000);
        previousPower = nbt.getBooleanOr("PreviousPower", false);
        previousEligible = nbt.getBooleanOr("PreviousEligible", false);
        queued = nbt.getBooleanOr("Queued", false);
        released = nbt.getBooleanOr("Released", false);
        // Revision is read before the delivered list, because entries without a Generation take
        // the current revision.
        revision = nbt.getLongOr("TemplateRevision", 0L);
        cycleRevision = nbt.getLongOr("CycleRevision", 0L);
        cycleReplacement = nbt.getBooleanOr("CycleReplacement", false);
        pendingReplacements = Mth.clamp(nbt.getIntOr("PendingReplacements", 0), 0, 16);
        // A saved recall is kept only if a release is still queued and the settings still recall
        // on signal.
        queuedRecall = nbt.getBooleanOr("QueuedRecall", false) && queued && settings.replaceOnSignal();
        delivered.clear();
        ListTag list = NbtCompat.list(nbt, "Delivered", 10);
        // At most the first 16 delivered entries are loaded; entries without an Id are skipped.
        for (int index = 0; index < Math.min(16, list.size()); index++) {
            CompoundTag entry = list.getCompoundOrEmpty(index);
            if (entry.read("Id", UUIDUtil.CODEC).isPresent()) delivered.put(entry.read("Id", UUIDUtil.CODEC).orElseThrow(), entry.contains("Generation") ? entry.getLongOr("Generation", 0L) : revision);
        }
        savedDimension = nbt.getStringOr("ControllerDimension", "");
        // Data saved at a different position resets ownership, and then validateDimension checks
        // the dimension.
        if (nbt.contains("ControllerPosition") && nbt.getLongOr("ControllerPosition", 0L) != worldPosition.asLong()) resetOwnership();
        validateDimension();
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public BlockPos screenPosition() { return worldPosition; }
    @Override public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) { buffer.writeBlockPos(worldPosition); }
    @Override public Component getDisplayName() { return Component.translatable("block.justify_portal_gun.item_dropper"); }
    /**
     * Returns null instead of a menu when stillValid rejects the player.
     */
    @Override public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) { return stillValid(player) ? new ItemDropperScreenHandler(syncId, inventory, this) : null; }
    /**
     * The render box reaches 3 blocks beyond the block on every side.
     */
    public AABB getRenderBoundingBox() { return new AABB(worldPosition).inflate(3); }
}
