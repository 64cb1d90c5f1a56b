/*
 * Holds one template item and, when triggered by redstone or by pending replacements, runs a timed
 * open, hold and close cycle that spawns one entity built from that template out of the outlet.
 * The static tick drives everything: every 20 ticks it prunes deliveries that DropperStorage
 * reports removed, and while idle it counts down the delay and starts a cycle once a dry run of
 * ready passes. At OPEN_TICKS it calls ready again to really spawn. Each spawned UUID is recorded
 * both in delivered, tagged with the template revision, and in DropperStorage under the controller
 * UUID, and the two are kept in step. Template edits bump revision so that older deliveries and
 * cycles no longer count, and NBT state resets ownership when the saved position or dimension
 * differs.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.block.ItemDropperBlock;
import net.draviria.justifylasers.loader.forge.config.PortalConfig;
import net.draviria.justifylasers.loader.forge.dropper.DropperSpawnFactory;
import net.draviria.justifylasers.loader.forge.dropper.ItemDropperSettings;
import net.draviria.justifylasers.loader.forge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.forge.gel.GelAudio;
import net.draviria.justifylasers.loader.forge.gel.GelNetwork;
import net.draviria.justifylasers.loader.forge.platform.DropperStorage;
import net.draviria.justifylasers.loader.forge.platform.DropperVersion;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.ItemDropperScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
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

public final class ItemDropperBlockEntity extends LaserBlockEntity implements LaserScreenFactory, Container {
    public static final int OPEN_TICKS = 32;
    public static final int HOLD_TICKS = 10;
    public static final int CLOSE_TICKS = 32;
    /**
     * 32 + 10 + 32 = 74 ticks: the release happens at age 32, the close sound plays at 42 and the
     * cycle ends at 74.
     */
    public static final int CYCLE_TICKS = OPEN_TICKS + HOLD_TICKS + CLOSE_TICKS;
    private ItemDropperSettings settings = ItemDropperSettings.DEFAULT;
    private final NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
    /**
     * Maps each spawned entity UUID to the revision that was current when it spawned, in insertion
     * order; readLaserNbt restores at most 16 entries.
     */
    private final Map<UUID, Long> delivered = new LinkedHashMap<>();
    /**
     * Key for this dropper's entries in DropperStorage; resetOwnership replaces it so the entity
     * no longer claims deliveries made under the old key.
     */
    private UUID controller = UUID.randomUUID();
    private String savedDimension = "";
    /**
     * Long.MIN_VALUE marks that no cycle is running; cycleAge and tick both test for it.
     */
    private long started = Long.MIN_VALUE;
    private long revision;
    /**
     * Snapshot of revision taken when a cycle starts; the release at OPEN_TICKS only spawns if the
     * two still match.
     */
    private long cycleRevision;
    /**
     * -1 means the delay countdown is not armed; tick arms it from settings.delay().
     */
    private int remaining = -1;
    private int cooldown;
    private int status;
    private int pendingReplacements;
    private boolean previousPower;
    private boolean previousEligible;
    private boolean queued;
    private boolean released;
    /**
     * True when the running cycle was started only for a replacement, so a failed release does not
     * set queued again.
     */
    private boolean cycleReplacement;
    private boolean queuedRecall;

    public ItemDropperBlockEntity(BlockPos pos, BlockState state) { super(ModPortals.ITEM_DROPPER_ENTITY, pos, state); }
    public ItemDropperSettings settings() { return settings; }
    public Direction facing() { return getBlockState().getValue(ItemDropperBlock.FACING); }
    public int remaining() { return Math.max(0, remaining); }
    public int activeCount() { return delivered.size(); }
    public int status() { return status; }
    public ItemDropperBlock block() { return (ItemDropperBlock) getBlockState().getBlock(); }
    @Override public int getContainerSize() { return 1; }
    public int emitterSize() { return block().size(); }
    public Vec3 back() { return block().back(worldPosition, facing()); }
    public Vec3 outlet() { return back().add(Vec3.atLowerCornerOf(facing().getNormal()).scale(block().depth())); }

    /**
     * Ticks since the cycle started plus the partial tick, clamped to 0..74, or -1 with no level
     * or no cycle; e.g. started 100, game time 110, delta 0.5 gives 10.5.
     */
    public double cycleAge(float delta) {
        return level != null && started != Long.MIN_VALUE
                ? Mth.clamp((double) (level.getGameTime() - started) + delta, 0.0, (double) CYCLE_TICKS)
                : -1.0;
    }

    /**
     * Changing enabled or redstone mode clears previousEligible, so an already eligible dropper
     * counts as a rising edge on the next tick. Turning replace off drops the pending count, and
     * remaining is reset so the new delay is read again.
     */
    public void configure(ItemDropperSettings newSettings) {
        if (settings.enabled() != newSettings.enabled() || settings.redstone() != newSettings.redstone())
            previousEligible = false;
        if (settings.replace() && !newSettings.replace()) pendingReplacements = 0;
        if (!newSettings.replaceOnSignal() || !newSettings.enabled()) queuedRecall = false;
        settings = newSettings;
        if (!newSettings.enabled()) queued = false;
        remaining = -1;
        sync();
    }

    /**
     * Refuses while disabled, empty or already queued, so repeated signals never stack. Arms the
     * delay and, with replaceOnSignal set, marks that earlier deliveries are recalled before the
     * next release.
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
     * Iterates over a copy of the keys. Entries that storage reports removed are forgotten; for
     * the rest, if storage grants a recall, the first level holding the entity gets
     * FizzlerNetwork.recall, and the recall is consumed once the entity is removed. delivered is
     * cleared afterwards whatever the outcome, so none of the old entities count toward maxActive
     * any more.
     */
    private void recallDeliveries(ServerLevel serverLevel) {
        DropperStorage storage = DropperStorage.get(serverLevel);
        for (UUID id : List.copyOf(delivered.keySet())) {
            storage.data.track(controller, id);
            if (storage.data.removed(controller, id)) {
                storage.data.forget(controller, id);
                continue;
            }
            if (!storage.data.recall(controller, id)) continue;
            for (ServerLevel dimension : serverLevel.getServer().getAllLevels()) {
                Entity entity = dimension.getEntity(id);
                if (entity == null) continue;
                FizzlerNetwork.recall(entity);
                if (entity.isRemoved()) storage.data.consumeRecall(id);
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
     * Drops every entry that storage reports removed. Each one from the current revision adds a
     * pending replacement, but only while replace is on and a template is loaded, capped at 16;
     * e.g. pending 15 plus three removals gives 16.
     */
    private void refreshDeliveries(ServerLevel serverLevel) {
        DropperStorage storage = DropperStorage.get(serverLevel);
        boolean changed = false;
        Iterator<Map.Entry<UUID, Long>> iterator = delivered.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            storage.data.track(controller, entry.getKey());
            if (storage.data.removed(controller, entry.getKey())) {
                if (entry.getValue() == revision && settings.replace() && !isEmpty())
                    pendingReplacements = Math.min(16, pendingReplacements + 1);
                storage.data.forget(controller, entry.getKey());
                iterator.remove();
                changed = true;
            }
        }
        // Storage is marked dirty on every pass, while sync runs only when an entry was dropped.
        storage.setDirty();
        if (changed) sync();
    }

    /**
     * Checks run in order and set status: 4 when empty, 2 at maxActive or when GelNetwork refuses,
     * 5 when storage has no room or refuses tracking, 3 when the factory returns null, and
     * placeAndCheck may set 1 or 3. On success status is 0. With spawn false the created entity is
     * only a dry run and is discarded.
     */
    private boolean ready(ServerLevel serverLevel, boolean spawn) {
        if (isEmpty()) { status = 4; return false; }
        if (delivered.size() >= settings.maxActive()) { status = 2; return false; }
        DropperStorage storage = DropperStorage.get(serverLevel);
        if (!storage.data.hasRoom()) { status = 5; return false; }
        Entity entity = DropperSpawnFactory.create(serverLevel, getItem(0));
        if (entity == null) { status = 3; return false; }
        if (entity instanceof GelBlobEntity blob) {
            PortalConfig config = PortalConfig.get(serverLevel);
            if (!GelNetwork.canSpawn(serverLevel, worldPosition)) { status = 2; return false; }
            // Gel blobs get a radius from PortalConfig based on the emitter size and a random
            // double, and they record this block's position.
            blob.configure(blob.kind(), config.blobRadius(emitterSize(), serverLevel.random.nextDouble()), worldPosition);
        }
        if (!placeAndCheck(serverLevel, entity)) return false;
        status = 0;
        if (!spawn) return true;
        DropperVersion.initialize(entity, serverLevel);
        // Placement is checked again after DropperVersion.initialize, so the box that gets tested
        // is the final one.
        if (!placeAndCheck(serverLevel, entity)) return false;
        // Initial speed of 0.08 blocks per tick along the facing direction.
        entity.setDeltaMovement(Vec3.atLowerCornerOf(facing().getNormal()).scale(0.08));
        DropperVersion.launch(entity, Vec3.atLowerCornerOf(facing().getNormal()));
        // The entity is tracked in storage before it joins the world. If addFreshEntity fails, the
        // entry is forgotten again so storage and delivered stay in step.
        if (!storage.data.track(controller, entity.getUUID())) { status = 5; return false; }
        if (!serverLevel.addFreshEntity(entity)) { storage.data.forget(controller, entity.getUUID()); storage.setDirty(); return false; }
        storage.setDirty();
        delivered.put(entity.getUUID(), revision);
        if (entity instanceof GelBlobEntity spawned) GelNetwork.track(spawned);
        GelAudio.play(serverLevel, entity.getBoundingBox().getCenter(), GelAudio.Cue.DROPPER_RELEASE, 0.6F);
        return true;
    }

    // Moves the entity just past the outlet and checks that the space it takes is loaded, in bounds and free.
    private boolean placeAndCheck(ServerLevel serverLevel, Entity entity) {
        // Sizes that are not finite, not positive or larger than 32 set status 3 before any block
        // scan.
        float width = entity.getBbWidth();
        float height = entity.getBbHeight();
        if (!Float.isFinite(width) || !Float.isFinite(height) || width <= 0.0F || height <= 0.0F || width > 32.0F || height > 32.0F) { status = 3; return false; }
        // Half of the entity's extent along the facing axis: its height when facing up or down,
        // otherwise its width. The extra 0.04 puts the box just clear of the outlet; e.g. width
        // 0.6 facing east puts the center 0.34 past the outlet.
        double extent = facing().getAxis() == Direction.Axis.Y ? (double) height / 2.0 : (double) width / 2.0;
        Vec3 center = outlet().add(Vec3.atLowerCornerOf(facing().getNormal()).scale(extent + 0.04));
        // setPos takes the feet position, so half the height is subtracted from the computed
        // center.
        entity.setPos(center.subtract(0.0, height / 2.0, 0.0));
        AABB box = entity.getBoundingBox();
        // Rejects non-finite or oversized boxes, which keeps the betweenClosed scan below bounded.
        if (!Double.isFinite(box.minX + box.minY + box.minZ + box.maxX + box.maxY + box.maxZ) || box.maxX - box.minX > 32.0 || box.maxY - box.minY > 32.0 || box.maxZ - box.minZ > 32.0) { status = 3; return false; }
        // Every block the box touches must be loaded, inside the world border and within build
        // height, otherwise status is 1.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            if (!serverLevel.hasChunkAt(p) || !serverLevel.getWorldBorder().isWithinBounds(p) || serverLevel.isOutsideBuildHeight(p)) { status = 1; return false; }
        // Blocks collisions and any living, non-spectator entity in the box; gel blobs are ignored
        // so blobs already dropped do not stop later spawns.
        if (!serverLevel.noCollision(entity, box) || !serverLevel.getEntities(null, box, candidate -> candidate.isAlive() && !candidate.isSpectator() && !(candidate instanceof GelBlobEntity)).isEmpty()) { status = 1; return false; }
        return true;
    }

    public static void tick(Level world, BlockPos pos, BlockState state, ItemDropperBlockEntity blockEntity) {
        // Runs only on the server; clients receive state through sync.
        if (!(world instanceof ServerLevel serverLevel)) return;
        if (serverLevel.getGameTime() % 20L == 0L) blockEntity.refreshDeliveries(serverLevel);
        boolean powered = blockEntity.block().powered(serverLevel, pos, blockEntity.facing());
        boolean eligible = blockEntity.settings.active(powered) && !blockEntity.isEmpty();
        // Redstone mode 3 fires on a rising power edge, and every other mode fires on a rising
        // edge of eligibility (active for this power and holding a template). trigger itself
        // ignores the call while queued.
        if (blockEntity.settings.redstone() == 3 ? powered && !blockEntity.previousPower : eligible && !blockEntity.previousEligible) blockEntity.trigger();
        blockEntity.previousPower = powered; blockEntity.previousEligible = eligible;
        // Cooldown keeps counting down during a running cycle as well.
        if (blockEntity.cooldown > 0) blockEntity.cooldown--;
        if (blockEntity.started != Long.MIN_VALUE) {
            long age = serverLevel.getGameTime() - blockEntity.started;
            // released ensures the spawn is attempted once per cycle. It goes ahead only if the
            // dropper is still enabled, the template has not changed since the start, and, for a
            // replacement cycle, replace is still on with a pending count.
            if (age >= OPEN_TICKS && !blockEntity.released) {
                blockEntity.released = true;
                if (blockEntity.settings.enabled() && blockEntity.cycleRevision == blockEntity.revision
                        && (!blockEntity.cycleReplacement || blockEntity.settings.replace() && blockEntity.pendingReplacements > 0)) {
                    if (blockEntity.ready(serverLevel, true)) {
                        // A successful replacement release uses up one pending replacement, never
                        // going below 0.
                        if (blockEntity.cycleReplacement) blockEntity.pendingReplacements = Math.max(0, blockEntity.pendingReplacements - 1);
                    } else if (!blockEntity.cycleReplacement) {
                        // A failed triggered release is queued again, so it retries after the
                        // cooldown.
                        blockEntity.queued = true;
                    }
                }
                blockEntity.sync();
            }
            if (age == OPEN_TICKS + HOLD_TICKS) GelAudio.play(serverLevel, blockEntity.outlet(), GelAudio.Cue.DROPPER_CLOSE, 0.75F);
            if (age >= CYCLE_TICKS) {
                blockEntity.started = Long.MIN_VALUE;
                // Cooldown is interval minus 74, at least 1; e.g. interval 100 gives 26 and
                // interval 40 gives 1.
                blockEntity.cooldown = Math.max(1, blockEntity.settings.interval() - CYCLE_TICKS);
                blockEntity.remaining = -1;
                blockEntity.sync();
            } else blockEntity.setChanged();
            // Returning here keeps a new cycle from starting while one runs.
            return;
        }
        // Disabled or empty clears the queue and the countdown; status is 4 when empty and 0
        // otherwise.
        if (!blockEntity.settings.enabled() || blockEntity.isEmpty()) { blockEntity.queued = false; blockEntity.remaining = -1; blockEntity.status = blockEntity.isEmpty() ? 4 : 0; return; }
        // Pending replacements let a cycle start without a trigger.
        boolean replacement = blockEntity.settings.replace() && blockEntity.pendingReplacements > 0;
        if (!blockEntity.queued && !replacement) { blockEntity.remaining = -1; return; }
        if (blockEntity.cooldown > 0) return;
        if (blockEntity.remaining < 0) blockEntity.remaining = blockEntity.settings.delay();
        // With delay 3, the countdown spends three ticks decrementing and reaches the firing steps
        // on the fourth tick.
        if (blockEntity.remaining > 0) { blockEntity.remaining--; blockEntity.setChanged(); return; }
        // Recall and readiness run only on ticks divisible by 5, so firing waits for the next such
        // tick. Recall comes first so that recalled entities are gone from delivered before the
        // maxActive check.
        if (blockEntity.queued && blockEntity.queuedRecall && serverLevel.getGameTime() % 5L == 0L) blockEntity.recallDeliveries(serverLevel);
        if (serverLevel.getGameTime() % 5L == 0L && blockEntity.ready(serverLevel, false)) {
            // A queued trigger takes priority: the cycle counts as a replacement only when nothing
            // is queued, and the queue is consumed when the cycle starts.
            blockEntity.cycleReplacement = replacement && !blockEntity.queued;
            if (!blockEntity.cycleReplacement) blockEntity.queued = false;
            blockEntity.cycleRevision = blockEntity.revision;
            blockEntity.started = serverLevel.getGameTime();
            blockEntity.released = false;
            blockEntity.sync();
            GelAudio.play(serverLevel, blockEntity.outlet(), GelAudio.Cue.DROPPER_OPEN, 0.75F);
        }
    }

    /**
     * Bumping revision invalidates pending replacements, older deliveries and any running cycle's
     * release, and clearing previousEligible lets a loaded template trigger again.
     */
    private void templateChanged() { revision++; pendingReplacements = 0; queuedRecall = false; queued = false; remaining = -1; previousEligible = false; sync(); }
    @Override public boolean isEmpty() { return items.get(0).isEmpty(); }
    @Override public ItemStack getItem(int slot) { return slot == 0 ? items.get(0) : ItemStack.EMPTY; }
    /**
     * Only slot 0 with a positive amount is accepted; a non-empty removal counts as a template
     * change.
     */
    @Override public ItemStack removeItem(int slot, int amount) {
        if (slot != 0 || amount <= 0) return ItemStack.EMPTY;
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        if (!result.isEmpty()) templateChanged();
        return result;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        if (slot != 0) return ItemStack.EMPTY;
        ItemStack result = ContainerHelper.takeItem(items, slot);
        if (!result.isEmpty()) templateChanged();
        return result;
    }

    /**
     * Stores a one-item copy. If GameVersion.canStack accepts the old and new stacks and their
     * counts match, only setChanged runs and revision stays the same; any other change goes
     * through templateChanged.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot != 0) return;
        ItemStack old = items.get(0);
        ItemStack copy = stack.copy();
        if (!copy.isEmpty()) copy.setCount(1);
        items.set(0, copy);
        if (GameVersion.canStack(old, copy) && old.getCount() == copy.getCount()) setChanged();
        else templateChanged();
    }

    @Override public int getMaxStackSize() { return 1; }
    @Override public void clearContent() { if (!isEmpty()) { items.set(0, ItemStack.EMPTY); templateChanged(); } }
    /**
     * Needs a live, non-spectator player allowed to build, in the same level, within 8 blocks (64
     * squared) of the center, with this entity still at its position.
     */
    @Override public boolean stillValid(Player player) { return !isRemoved() && player.isAlive() && !player.isSpectator() && player.mayBuild() && level == player.level() && player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 64.0 && level.getBlockEntity(worldPosition) == this && level.mayInteract(player, worldPosition); }

    /**
     * Removes the storage entries without recalling the entities; the storage step runs only on a
     * server level, while the local clearing always happens.
     */
    public void forgetDeliveries() {
        if (level instanceof ServerLevel serverLevel) {
            DropperStorage storage = DropperStorage.get(serverLevel);
            delivered.keySet().forEach(id -> storage.data.forget(controller, id));
            storage.setDirty();
        }
        delivered.clear();
        pendingReplacements = 0;
    }

    public void placed() { resetOwnership(); sync(); }

    /**
     * Resets every cycle and trigger field and bumps revision, so entities from before the reset
     * never qualify for replacement.
     */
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
        revision++;
        setChanged();
    }

    /**
     * Resets ownership only when a saved dimension exists and differs from the current one, then
     * records the current dimension.
     */
    private void validateDimension() {
        if (level == null) return;
        String current = level.dimension().location().toString();
        if (!savedDimension.isEmpty() && !savedDimension.equals(current)) resetOwnership();
        savedDimension = current;
    }

    @Override public void setLevel(Level world) { super.setLevel(world); validateDimension(); }
    private void sync() { setChanged(); if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2); }

    /**
     * TemplateVersion marks the current inventory format; readLaserNbt falls back to a legacy
     * template when it is absent.
     */
    @Override protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.put("Settings", settings.write());
        tag.putInt("TemplateVersion", 1);
        inventory.write(tag, items);
        tag.putUUID("Controller", controller);
        tag.putLong("ControllerPosition", worldPosition.asLong());
        if (level != null) tag.putString("ControllerDimension", level.dimension().location().toString());
        tag.putLong("Started", started); tag.putInt("Remaining", remaining); tag.putInt("Cooldown", cooldown); tag.putBoolean("PreviousPower", previousPower); tag.putBoolean("PreviousEligible", previousEligible); tag.putBoolean("Queued", queued); tag.putBoolean("Released", released); tag.putLong("TemplateRevision", revision); tag.putLong("CycleRevision", cycleRevision); tag.putBoolean("CycleReplacement", cycleReplacement); tag.putInt("PendingReplacements", pendingReplacements); tag.putBoolean("QueuedRecall", queuedRecall);
        ListTag list = new ListTag();
        delivered.forEach((id, generation) -> { CompoundTag entryTag = new CompoundTag(); entryTag.putUUID("Id", id); entryTag.putLong("Generation", generation); list.add(entryTag); });
        tag.put("Delivered", list);
    }

    /**
     * Values read back are clamped: remaining to -1..12000, cooldown to 0..12000 and pending
     * replacements to 0..16. A loaded template is forced to a count of 1.
     */
    @Override protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        settings = ItemDropperSettings.read(tag.getCompound("Settings"));
        items.clear();
        if (tag.contains("TemplateVersion")) {
            inventory.read(tag, items);
            if (!items.get(0).isEmpty()) items.get(0).setCount(1);
        } else {
            items.set(0, DropperSpawnFactory.legacyTemplate(settings.kind()));
        }
        controller = tag.hasUUID("Controller") ? tag.getUUID("Controller") : UUID.randomUUID();
        started = tag.contains("Started") ? tag.getLong("Started") : Long.MIN_VALUE;
        remaining = tag.contains("Remaining") ? Mth.clamp(tag.getInt("Remaining"), -1, 12000) : -1;
        cooldown = Mth.clamp(tag.getInt("Cooldown"), 0, 12000);
        previousPower = tag.getBoolean("PreviousPower");
        previousEligible = tag.getBoolean("PreviousEligible");
        queued = tag.getBoolean("Queued");
        released = tag.getBoolean("Released");
        revision = tag.getLong("TemplateRevision");
        cycleRevision = tag.getLong("CycleRevision");
        cycleReplacement = tag.getBoolean("CycleReplacement");
        pendingReplacements = Mth.clamp(tag.getInt("PendingReplacements"), 0, 16);
        // A saved recall flag survives only if the dropper is still queued and replaceOnSignal is
        // still set.
        queuedRecall = tag.getBoolean("QueuedRecall") && queued && settings.replaceOnSignal();
        delivered.clear();
        ListTag list = tag.getList("Delivered", 10);
        for (int i = 0; i < Math.min(16, list.size()); i++) {
            CompoundTag entryTag = list.getCompound(i);
            if (!entryTag.hasUUID("Id")) continue;
            UUID id = entryTag.getUUID("Id");
            // Entries without a generation are given the current revision, so they still count for
            // replacements.
            delivered.put(id, entryTag.contains("Generation") ? entryTag.getLong("Generation") : revision);
        }
        savedDimension = tag.getString("ControllerDimension");
        // Runs after delivered is loaded, so that loading at a different position clears the
        // restored deliveries and takes a new controller.
        if (tag.contains("ControllerPosition") && tag.getLong("ControllerPosition") != worldPosition.asLong()) resetOwnership();
        validateDimension();
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public BlockPos screenPosition() { return worldPosition; }
    @Override public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) { buf.writeBlockPos(worldPosition); }
    public Component getDisplayName() { return Component.translatable("block.justify_portal_gun.item_dropper"); }
    /**
     * Returns null when stillValid fails, so no menu opens.
     */
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return stillValid(player) ? new ItemDropperScreenHandler(id, inventory, this) : null; }
    /**
     * The render box reaches three blocks beyond the block in every direction.
     */
    public AABB getRenderBoundingBox() { return new AABB(worldPosition).inflate(3); }
    public Packet getUpdatePacket() { return toUpdatePacket(); }
}
