/*
 * A single-slot block entity holds one item template and spawns entities built from it out of an
 * outlet in front of the block. The static tick turns redstone edges or level changes into a
 * queued trigger, counts down a delay, and then runs a fixed open, hold and close cycle; at the
 * open mark it calls ready with commit, which places, launches and registers the entity. Each
 * spawned UUID is recorded in delivered under the current template revision and in per-level
 * DropperStorage, keyed by a random controller UUID. refreshDeliveries and recallDeliveries
 * reconcile delivered with that storage, and any template change bumps revision so pending spawns
 * and replacements for the old template are dropped. All state goes through NBT, and ownership is
 * reset when the stored position or dimension no longer matches.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.block.ItemDropperBlock;
import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.dropper.DropperSpawnFactory;
import net.draviria.justifylasers.loader.neoforge.dropper.ItemDropperSettings;
import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.gel.GelAudio;
import net.draviria.justifylasers.loader.neoforge.gel.GelNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.DropperStorage;
import net.draviria.justifylasers.loader.neoforge.platform.DropperVersion;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.platform.NbtCompat;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.ItemDropperScreenHandler;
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

public final class ItemDropperBlockEntity extends LaserBlockEntity implements LaserScreenFactory, Container {
    /**
     * The phases add up to the cycle: 32 open plus 10 hold plus 32 close equals 74. tick spawns at
     * age 32, plays the close sound at 42 and ends the cycle at 74.
     */
    public static final int OPEN_TICKS = 32, HOLD_TICKS = 10, CLOSE_TICKS = 32, CYCLE_TICKS = 74;
    private ItemDropperSettings settings = ItemDropperSettings.DEFAULT;
    private final NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
    /**
     * Maps each spawned entity's UUID to the template revision it was spawned under. Insertion
     * order is the order written to NBT, and reading keeps at most the first 16 entries.
     */
    private final Map<UUID, Long> delivered = new LinkedHashMap<>();
    /**
     * Key under which this block's deliveries are tracked in DropperStorage; a new random value
     * detaches the block from every entry recorded before.
     */
    private UUID controller = UUID.randomUUID();
    /**
     * Dimension recorded from NBT or the last level set; an empty value means none was recorded
     * yet.
     */
    private String savedDimension = "";
    /**
     * started is Long.MIN_VALUE while no cycle runs. revision counts template changes and
     * ownership resets, and cycleRevision is the revision captured when the current cycle began.
     */
    private long started = Long.MIN_VALUE, revision, cycleRevision;
    /**
     * remaining is -1 while no delay countdown is running. status uses the codes listed above
     * ready, and pendingReplacements is kept between 0 and 16.
     */
    private int remaining = -1, cooldown, status, pendingReplacements;
    /**
     * previousPower and previousEligible hold last tick's values for edge detection. released
     * marks that this cycle's spawn attempt has happened, cycleReplacement marks a cycle started
     * for a replacement rather than a trigger, and queuedRecall asks for existing deliveries to be
     * recalled before the next spawn.
     */
    private boolean previousPower, previousEligible, queued, released, cycleReplacement, queuedRecall;
    public ItemDropperBlockEntity(BlockPos pos, BlockState state) { super(ModPortals.ITEM_DROPPER_ENTITY, pos, state); }
    public ItemDropperSettings settings() { return settings; }
    public Direction facing() { return getBlockState().getValue(ItemDropperBlock.FACING); }
    /**
     * Hides the -1 "not counting" marker as 0.
     */
    public int remaining() { return Math.max(0, remaining); }
    public int activeCount() { return delivered.size(); }
    public int status() { return status; }
    public ItemDropperBlock block() { return (ItemDropperBlock) getBlockState().getBlock(); }
    @Override public int getContainerSize() { return 1; }
    public int emitterSize() { return block().size(); }
    public Vec3 back() { return block().back(worldPosition, facing()); }
    /**
     * Moves from the back point along the facing direction by the block's depth.
     */
    public Vec3 outlet() { return back().add(Vec3.atLowerCornerOf(facing().getUnitVec3i()).scale(block().depth())); }
    /**
     * Returns -1 with no level or no running cycle; otherwise ticks since the start plus the
     * partial tick, clamped to 0..74. Example: started at 100, game time 110, delta 0.5 gives
     * 10.5.
     */
    public double cycleAge(float delta) { return level == null || started == Long.MIN_VALUE ? -1.0 : Mth.clamp((double) (level.getGameTime() - started) + delta, 0.0, CYCLE_TICKS); }

    /**
     * Clearing previousEligible after an enabled or redstone-mode change lets the next tick treat
     * an already-eligible block as a fresh edge and trigger. Setting remaining to -1 restarts any
     * countdown with the new delay.
     */
    public void configure(ItemDropperSettings newSettings) {
        if (settings.enabled() != newSettings.enabled() || settings.redstone() != newSettings.redstone()) previousEligible = false;
        if (settings.replace() && !newSettings.replace()) pendingReplacements = 0;
        if (!newSettings.replaceOnSignal() || !newSettings.enabled()) queuedRecall = false;
        settings = newSettings;
        if (!newSettings.enabled()) queued = false;
        remaining = -1;
        sync();
    }

    /**
     * Refuses when disabled, empty or already queued, so repeated signals never stack. It captures
     * the recall choice at trigger time and starts the delay countdown; the return value tells
     * whether a trigger was queued.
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
     * Works on a copy of the keys. Entries that storage reports as removed are forgotten; for the
     * others, if storage grants a recall, every server level is searched and the first match is
     * passed to FizzlerNetwork.recall, with the recall consumed only if that removed the entity.
     * delivered is cleared whatever the result, so none of these entities count toward maxActive
     * afterwards.
     */
    private void recallDeliveries(ServerLevel level) {
        var state = DropperStorage.get(level);
        for (UUID id : List.copyOf(delivered.keySet())) {
            state.data.track(controller, id);
            if (state.data.removed(controller, id)) { state.data.forget(controller, id); continue; }
            if (!state.data.recall(controller, id)) continue;
            for (ServerLevel candidate : level.getServer().getAllLevels()) {
                Entity entity = candidate.getEntity(id);
                if (entity == null) continue;
                FizzlerNetwork.recall(entity);
                if (entity.isRemoved()) state.data.consumeRecall(id);
                break;
            }
        }
        delivered.clear();
        pendingReplacements = 0;
        queuedRecall = false;
        state.setDirty();
        sync();
    }

    /**
     * Drops entries that storage reports as removed. A replacement is queued only when the removed
     * entity was spawned under the current revision, replace is on and a template is present.
     * Example: three current-revision entities removed take pendingReplacements from 0 to 3, while
     * entities from an older template are dropped without replacement.
     */
    private void refreshDeliveries(ServerLevel level) {
        var state = DropperStorage.get(level);
        boolean changed = false;
        for (var iterator = delivered.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            state.data.track(controller, entry.getKey());
            if (state.data.removed(controller, entry.getKey())) {
                if (entry.getValue() == revision && settings.replace() && !isEmpty()) {
                    pendingReplacements = Math.min(16, pendingReplacements + 1);
                }
                state.data.forget(controller, entry.getKey());
                iterator.remove();
                changed = true;
            }
        }
        // Saved even when nothing was removed, because track may have written to storage.
        state.setDirty();
        if (changed) sync();
    }

    // Status codes: 0 ok, 1 outlet blocked, 2 limit reached, 3 invalid entity, 4 no template, 5 storage full.
    private boolean ready(ServerLevel level, boolean commit) {
        if (isEmpty()) { status = 4; return false; }
        if (delivered.size() >= settings.maxActive()) { status = 2; return false; }
        var state = DropperStorage.get(level);
        if (!state.data.hasRoom()) { status = 5; return false; }
        Entity entity = DropperSpawnFactory.create(level, getItem(0));
        if (entity == null) { status = 3; return false; }
        if (entity instanceof GelBlobEntity blob) {
            PortalConfig config = PortalConfig.get(level);
            // A refusal from the gel network is reported with the same code as maxActive being
            // reached.
            if (!GelNetwork.canSpawn(level, worldPosition)) { status = 2; return false; }
            blob.configure(blob.kind(), config.blobRadius(emitterSize(), level.getRandom().nextDouble()), worldPosition);
        }
        if (!placeAndCheck(level, entity)) return false;
        status = 0;
        if (!commit) return true;
        DropperVersion.initialize(entity, level);
        if (!placeAndCheck(level, entity)) return false;
        entity.setDeltaMovement(Vec3.atLowerCornerOf(facing().getUnitVec3i()).scale(0.08));
        DropperVersion.launch(entity, Vec3.atLowerCornerOf(facing().getUnitVec3i()));
        if (!state.data.track(controller, entity.getUUID())) { status = 5; return false; }
        if (!level.addFreshEntity(entity)) { state.data.forget(controller, entity.getUUID()); state.setDirty(); return false; }
        state.setDirty();
        delivered.put(entity.getUUID(), revision);
        if (entity instanceof GelBlobEntity blob) GelNetwork.track(blob);
        GelAudio.play(level, entity.getBoundingBox().getCenter(), GelAudio.Cue.DROPPER_RELEASE, 0.6F);
        return true;
    }

    /**
     * Sizes that are not finite, zero or negative, or above 32 give status 3. The spawn centre is
     * pushed past the outlet by half the entity's extent along the facing axis plus 0.04, using
     * height for up and down and width otherwise. Example: facing east with width 0.6 puts the
     * centre 0.34 past the outlet and the box edge 0.04 past it.
     */
    private boolean placeAndCheck(ServerLevel level, Entity entity) {
        float width = entity.getBbWidth(), height = entity.getBbHeight();
        if (!Float.isFinite(width) || !Float.isFinite(height) || width <= 0F || height <= 0F || width > 32F || height > 32F) { status = 3; return false; }
        double radius = facing().getAxis() == Direction.Axis.Y ? height / 2.0 : width / 2.0;
        Vec3 spawn = outlet().add(Vec3.atLowerCornerOf(facing().getUnitVec3i()).scale(radius + 0.04));
        // The entity position is its bottom centre, so half the height is subtracted to centre the
        // box on the spawn point.
        entity.setPos(spawn.subtract(0.0, height / 2.0, 0.0));
        AABB box = entity.getBoundingBox();
        if (!Double.isFinite(box.minX + box.minY + box.minZ + box.maxX + box.maxY + box.maxZ)
                || box.maxX - box.minX > 32.0 || box.maxY - box.minY > 32.0 || box.maxZ - box.minZ > 32.0) {
            status = 3;
            return false;
        }
        // Every block the box covers must be loaded, inside the world border and within build
        // height, or the outlet counts as blocked.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos) || level.isOutsideBuildHeight(pos)) {
                status = 1;
                return false;
            }
        }
        // Existing gel blobs are left out of the overlap test, so earlier blobs at the outlet do
        // not block new spawns; block collisions and other living non-spectator entities do.
        if (!level.noCollision(entity, box) || !level.getEntities((Entity) null, box,
                candidate -> candidate.isAlive() && !candidate.isSpectator() && !(candidate instanceof GelBlobEntity)).isEmpty()) {
            status = 1;
            return false;
        }
        return true;
    }

    /**
     * Runs on the server only. Deliveries are reconciled every 20 game ticks, and previousPower
     * and previousEligible are saved on every server tick.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, ItemDropperBlockEntity block) {
        if (!(level instanceof ServerLevel server)) return;
        if (server.getGameTime() % 20L == 0) block.refreshDeliveries(server);
        boolean power = block.block().powered(server, pos, block.facing());
        boolean eligible = block.settings.active(power) && !block.isEmpty();
        // Redstone mode 3 fires on a rising power edge; every other mode fires when eligibility
        // turns from false to true.
        if (block.settings.redstone() == 3 ? power && !block.previousPower : eligible && !block.previousEligible) {
            block.trigger();
        }
        block.previousPower = power;
        block.previousEligible = eligible;
        if (block.cooldown > 0) block.cooldown--;
        if (block.started != Long.MIN_VALUE) {
            long age = server.getGameTime() - block.started;
            // The spawn attempt runs once per cycle. It needs the block enabled and no template
            // change since the cycle began; a replacement cycle also needs a replacement still
            // pending.
            if (age >= OPEN_TICKS && !block.released) {
                block.released = true;
                if (block.settings.enabled() && block.cycleRevision == block.revision
                        && (!block.cycleReplacement || block.settings.replace() && block.pendingReplacements > 0)) {
                    if (block.ready(server, true)) {
                        if (block.cycleReplacement) block.pendingReplacements = Math.max(0, block.pendingReplacements - 1);
                    } else if (!block.cycleReplacement) {
                        block.queued = true;
                    }
                }
                block.sync();
            }
            if (age == OPEN_TICKS + HOLD_TICKS) GelAudio.play(server, block.outlet(), GelAudio.Cue.DROPPER_CLOSE, 0.75F);
            // Cooldown is measured from cycle start: an interval of 100 leaves 26 ticks after the
            // 74-tick cycle, and at least 1.
            if (age >= CYCLE_TICKS) { block.started = Long.MIN_VALUE; block.cooldown = Math.max(1, block.settings.interval() - CYCLE_TICKS); block.remaining = -1; block.sync(); }
            else block.setChanged();
            return;
        }
        // Disabled or empty clears the queue; status becomes 4 when empty and 0 otherwise.
        if (!block.settings.enabled() || block.isEmpty()) { block.queued = false; block.remaining = -1; block.status = block.isEmpty() ? 4 : 0; return; }
        boolean replacementQueued = block.settings.replace() && block.pendingReplacements > 0;
        if (!block.queued && !replacementQueued) { block.remaining = -1; return; }
        // Cooldown is checked first, so the delay countdown only begins once it has run out.
        if (block.cooldown > 0) return;
        if (block.remaining < 0) block.remaining = block.settings.delay();
        if (block.remaining > 0) { block.remaining--; block.setChanged(); return; }
        // Recall and start attempts happen only on ticks divisible by 5, so a blocked outlet is
        // retried every 5 ticks. Recall runs before the dry run so cleared deliveries free
        // maxActive room for it.
        if (block.queued && block.queuedRecall && server.getGameTime() % 5L == 0L) {
            block.recallDeliveries(server);
        }
        if (server.getGameTime() % 5L == 0L && block.ready(server, false)) {
            // A queued trigger takes precedence; its cycle leaves pendingReplacements untouched.
            block.cycleReplacement = replacementQueued && !block.queued;
            if (!block.cycleReplacement) block.queued = false;
            block.cycleRevision = block.revision;
            block.started = server.getGameTime(); block.released = false; block.sync();
            GelAudio.play(server, block.outlet(), GelAudio.Cue.DROPPER_OPEN, 0.75F);
        }
    }

    /**
     * Bumping revision makes a running cycle skip its spawn and stops later removals of earlier
     * deliveries from queuing replacements.
     */
    private void templateChanged() {
        revision++; pendingReplacements = 0; queuedRecall = false;
        queued = false; remaining = -1; previousEligible = false; sync();
    }

    public boolean isEmpty() { return items.get(0).isEmpty(); }
    @Override public ItemStack getItem(int slot) { return slot == 0 ? items.get(0) : ItemStack.EMPTY; }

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
     * Stores a copy capped at one item. An equal stack of equal count only marks the block
     * changed; anything else counts as a template change.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot != 0) return;
        ItemStack old = items.get(0);
        ItemStack single = stack.copy();
        if (!single.isEmpty()) single.setCount(1);
        items.set(0, single);
        if (GameVersion.canStack(old, single) && old.getCount() == single.getCount()) setChanged();
        else templateChanged();
    }

    @Override public int getMaxStackSize() { return 1; }
    @Override public void clearContent() { if (!isEmpty()) { items.set(0, ItemStack.EMPTY); templateChanged(); } }
    /**
     * 64.0 is a squared distance, so the player must be within 8 blocks of the block centre.
     */
    public boolean stillValid(Player player) { return !isRemoved() && player.isAlive() && !player.isSpectator()
            && player.mayBuild() && level == player.level()
            && player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 64.0D
            && level.getBlockEntity(worldPosition) == this && level.mayInteract(player, worldPosition); }

    /**
     * Removes this controller's storage entries without recalling the entities; off the server
     * only the local map is cleared.
     */
    public void forgetDeliveries() {
        if (level instanceof ServerLevel server) {
            var state = DropperStorage.get(server);
            delivered.keySet().forEach(id -> state.data.forget(controller, id));
            state.setDirty();
        }
        delivered.clear();
        pendingReplacements = 0;
    }

    /**
     * A fresh controller means storage entries recorded under the old one no longer match this
     * block.
     */
    public void placed() { resetOwnership(); sync(); }
    private void resetOwnership() {
        controller = UUID.randomUUID(); delivered.clear(); pendingReplacements = 0; queuedRecall = false;
        queued = false; released = false; cycleReplacement = false; started = Long.MIN_VALUE; remaining = -1; cooldown = 0;
        previousPower = false; previousEligible = false; revision++; setChanged();
    }

    /**
     * Loading into a different dimension than the recorded one resets ownership; an empty record
     * is just filled in.
     */
    private void validateDimension() {
        if (level == null) return;
        String current = level.dimension().identifier().toString();
        if (!savedDimension.isEmpty() && !savedDimension.equals(current)) resetOwnership();
        savedDimension = current;
    }

    @Override public void setLevel(Level level) { super.setLevel(level); validateDimension(); }

    /**
     * Flag 2 sends the block update to clients.
     */
    private void sync() { setChanged(); if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2); }

    /**
     * The TemplateVersion marker tells readLaserNbt that the inventory is stored. Each delivery is
     * written with the revision it was spawned under.
     */
    @Override protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.put("Settings", settings.write());
        tag.putInt("TemplateVersion", 1);
        inventory.write(tag, items);
        tag.store("Controller", UUIDUtil.CODEC, controller);
        tag.putLong("ControllerPosition", worldPosition.asLong());
        if (level != null) tag.putString("ControllerDimension", level.dimension().identifier().toString());
        tag.putLong("Started", started); tag.putInt("Remaining", remaining); tag.putInt("Cooldown", cooldown);
        tag.putBoolean("PreviousPower", previousPower); tag.putBoolean("PreviousEligible", previousEligible);
        tag.putBoolean("Queued", queued); tag.putBoolean("Released", released);
        tag.putLong("TemplateRevision", revision);
        tag.putLong("CycleRevision", cycleRevision); tag.putBoolean("CycleReplacement", cycleReplacement);
        tag.putInt("PendingReplacements", pendingReplacements);
        tag.putBoolean("QueuedRecall", queuedRecall);
        var list = new ListTag();
        delivered.forEach((id, generation) -> { var entry = new CompoundTag(); entry.store("Id", UUIDUtil.CODEC, id); entry.putLong("Generation", generation); list.add(entry); });
        tag.put("Delivered", list);
    }

    /**
     * Without TemplateVersion the template comes from DropperSpawnFactory.legacyTemplate for the
     * stored kind. Counters are clamped: remaining to -1..12000, cooldown to 0..12000,
     * pendingReplacements to 0..16.
     */
    @Override protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        settings = ItemDropperSettings.read(tag.getCompoundOrEmpty("Settings"));
        items.clear();
        if (tag.contains("TemplateVersion")) {
            inventory.read(tag, items);
            if (!items.get(0).isEmpty()) items.get(0).setCount(1);
        } else items.set(0, DropperSpawnFactory.legacyTemplate(settings.kind()));
        controller = tag.read("Controller", UUIDUtil.CODEC).isPresent() ? tag.read("Controller", UUIDUtil.CODEC).orElseThrow() : UUID.randomUUID();
        started = tag.contains("Started") ? tag.getLongOr("Started", 0) : Long.MIN_VALUE;
        remaining = tag.contains("Remaining") ? Mth.clamp(tag.getIntOr("Remaining", 0), -1, 12_000) : -1;
        cooldown = Mth.clamp(tag.getIntOr("Cooldown", 0), 0, 12_000);
        previousPower = tag.getBooleanOr("PreviousPower", false); previousEligible = tag.getBooleanOr("PreviousEligible", false);
        queued = tag.getBooleanOr("Queued", false); released = tag.getBooleanOr("Released", false);
        revision = tag.getLongOr("TemplateRevision", 0);
        cycleRevision = tag.getLongOr("CycleRevision", 0); cycleReplacement = tag.getBooleanOr("CycleReplacement", false);
        pendingReplacements = Mth.clamp(tag.getIntOr("PendingReplacements", 0), 0, 16);
        // A saved recall survives only if a trigger is still queued and the settings still ask for
        // recall on signal.
        queuedRecall = tag.getBooleanOr("QueuedRecall", false) && queued && settings.replaceOnSignal();
        delivered.clear();
        // Type 10 is the NBT compound tag. Entries without an Id are skipped, and entries without
        // a Generation take the current revision, so they can still be replaced.
        var list = NbtCompat.list(tag, "Delivered", 10);
        for (int i = 0; i < Math.min(16, list.size()); i++) {
            var entry = list.getCompoundOrEmpty(i);
            if (entry.read("Id", UUIDUtil.CODEC).isPresent()) {
                UUID id = entry.read("Id", UUIDUtil.CODEC).orElseThrow();
                delivered.put(id, entry.contains("Generation")
                        ? entry.getLongOr("Generation", 0) : revision);
            }
        }
        savedDimension = tag.getStringOr("ControllerDimension", "");
        // A position mismatch, such as block data copied to another spot, gives the block a new
        // controller and clears its deliveries.
        if (tag.contains("ControllerPosition") && tag.getLongOr("ControllerPosition", 0L) != worldPosition.asLong()) resetOwnership();
        validateDimension();
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public BlockPos screenPosition() { return worldPosition; }
    @Override public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) { buf.writeBlockPos(worldPosition); }
    @Override public Component getDisplayName() { return Component.translatable("block.justify_portal_gun.item_dropper"); }
    /**
     * Returns no menu when the player fails stillValid.
     */
    @Override public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) { return stillValid(player) ? new ItemDropperScreenHandler(syncId, inventory, this) : null; }

    /**
     * Extends three blocks on each side beyond the block's own cube.
     */
    public AABB getRenderBoundingBox() { return new AABB(worldPosition).inflate(3.0); }
}
