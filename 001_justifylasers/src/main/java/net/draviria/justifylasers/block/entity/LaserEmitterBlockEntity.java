/*
 * Holds the state of a laser emitter: its colour list, the enabled flag, the redstone mode, and
 * the sets of excluded player names and ignored entity-type ids. Every setter goes through
 * changed(). That call marks the entity for saving, invalidates LaserBeamNetwork for the level and
 * sends a block update, and the update packet then carries the data to clients. The static tick
 * registers the emitter with the network, and the screen-factory methods open
 * LaserEmitterScreenHandler on this emitter.
 */
package net.draviria.justifylasers.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.draviria.justifylasers.block.LaserEmitterBlock;
import net.draviria.justifylasers.laser.LaserBeamNetwork;
import net.draviria.justifylasers.laser.LaserColor;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.LaserEmitterScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A laser emitter: its beam colours, on/off and redstone gating, and the players and entity
 * types its beam leaves alone.
 */
public final class LaserEmitterBlockEntity extends LaserComponentBlockEntity implements LaserScreenFactory {
    /** Depth of the emitter's front face from its back, where the beam leaves. */
    private static final double FRONT = 0.349;

    /**
     * Starts as a single red colour. The setter and the NBT reader each replace it with an
     * immutable list.
     */
    private List<LaserColor> spectrum = List.of(LaserColor.RED);
    private boolean enabled = true;
    /** 0 ignores redstone, 1 needs a signal, 2 needs none. */
    private int redstone;
    /**
     * Both sets are TreeSets, so their entries are sorted and the comma-joined NBT strings come
     * out in a stable order. Player names are stored in lower case by the toggle.
     */
    private final Set<String> excludedPlayers = new TreeSet<>();
    private final Set<String> ignoredTypes = new TreeSet<>();

    public LaserEmitterBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.PORTAL_LASER_EMITTER_ENTITY, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, LaserEmitterBlockEntity emitter) {
        LaserBeamNetwork.track(emitter);
    }

    public Direction facing() {
        return getBlockState().getValue(LaserEmitterBlock.FACING);
    }

    public Vec3 direction() {
        // The unit vector of FACING; north gives (0, 0, -1).
        return Vec3.atLowerCornerOf(facing().getUnitVec3i());
    }

    public Vec3 beamStart() {
        // FRONT - 0.5 is -0.151, so the beam starts 0.151 behind the block's centre along FACING,
        // which is 0.349 from the back face. Facing north at (0, 64, 0), that is (0.5, 64.5,
        // 0.651).
        return Vec3.atCenterOf(worldPosition).add(direction().scale(FRONT - 0.5));
    }

    public boolean enabled() {
        return enabled;
    }

    public int redstone() {
        return redstone;
    }

    public boolean active() {
        // This parses as (redstone == 1) == signal. Mode 1 is active only while powered, mode 2
        // only while unpowered, and mode 0 ignores the signal. With no level, the signal counts as
        // absent.
        return enabled && (redstone == 0 || redstone == 1 == (level != null && level.hasNeighborSignal(worldPosition)));
    }

    public List<LaserColor> spectrum() {
        return spectrum;
    }

    /** With several colours, the beam steps through them once a second. */
    public LaserColor color(long gameTime) {
        // Divides the game time into 20-tick steps. With three colours, tick 45 gives step 2 and
        // the third colour, and tick 60 gives step 3, which wraps back to the first.
        return spectrum.get((int) Math.floorMod(gameTime / 20, (long) spectrum.size()));
    }

    public Set<String> excludedPlayers() {
        return excludedPlayers;
    }

    public Set<String> ignoredTypes() {
        return ignoredTypes;
    }

    public boolean affects(Entity entity) {
        // Player names are lower-cased to match the stored keys. Entity types are compared by
        // their full registry id string, such as "minecraft:zombie".
        if (entity instanceof Player player && excludedPlayers.contains(player.getName().getString().toLowerCase(Locale.ROOT)))
            return false;
        return !ignoredTypes.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
    }

    public void enabled(boolean value) {
        enabled = value;
        changed();
    }

    public void redstone(int value) {
        // Wraps any int into 0 to 2, so -1 becomes 2 and 3 becomes 0.
        redstone = Math.floorMod(value, 3);
        changed();
    }

    /** Takes a list from {@link #parseSpectrum}: one to sixteen colours. */
    public void spectrum(List<LaserColor> value) {
        spectrum = List.copyOf(value);
        changed();
    }

    public void toggleExcludedPlayer(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        // remove returns false when the name was absent, so the name is added instead; calling the
        // toggle twice leaves the set as it was.
        if (!excludedPlayers.remove(key)) excludedPlayers.add(key);
        changed();
    }

    public void toggleIgnoredType(String id) {
        if (!ignoredTypes.remove(id)) ignoredTypes.add(id);
        changed();
    }

    private void changed() {
        setChanged();
        // Flag 2 sends the new state to clients without a neighbour update. getUpdatePacket
        // carries the data.
        LaserBeamNetwork.invalidate(level);
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        // The owner and lock are written first, into the same compound.
        super.writeLaserNbt(nbt, inventory);
        // Lists are stored comma-joined; colour names, player names and entity ids hold no commas.
        nbt.putString("Spectrum", String.join(",", spectrum.stream().map(LaserColor::getSerializedName).toList()));
        nbt.putBoolean("Enabled", enabled);
        nbt.putInt("Redstone", redstone);
        nbt.putString("ExcludedPlayers", String.join(",", excludedPlayers));
        nbt.putString("IgnoredTypes", String.join(",", ignoredTypes));
    }

    @Override
    protected void readLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        super.readLaserNbt(nbt, inventory);
        List<LaserColor> colors = parseSpectrum(nbt.getStringOr("Spectrum", ""));
        // Text that does not parse falls back to a single red colour, the same as the field's
        // starting value.
        spectrum = colors == null ? List.of(LaserColor.RED) : colors;
        // A missing "Enabled" reads as on.
        enabled = !nbt.contains("Enabled") || nbt.getBooleanOr("Enabled", true);
        // Stored modes outside 0 to 2 are wrapped the same way the setter wraps them.
        redstone = Math.floorMod(nbt.getIntOr("Redstone", 0), 3);
        // read clears each set before refilling it, so no entry is left over from the state held
        // before loading.
        read(nbt.getStringOr("ExcludedPlayers", ""), excludedPlayers);
        read(nbt.getStringOr("IgnoredTypes", ""), ignoredTypes);
    }

    /** One to sixteen comma-separated colour names or indices, or null when any is unknown. */
    public static List<LaserColor> parseSpectrum(String text) {
        List<LaserColor> colors = new ArrayList<>();
        // A single unknown part rejects the whole list, not only that colour.
        for (String part : text.split(",")) {
            LaserColor color = LaserColor.parse(part);
            if (color == null) return null;
            colors.add(color);
        }
        // Only lists of one to sixteen colours pass. Seventeen valid names still give null.
        return colors.isEmpty() || colors.size() > 16 ? null : List.copyOf(colors);
    }

    private static void read(String joined, Set<String> into) {
        into.clear();
        // Empty pieces are skipped, so a missing key or doubled commas add no entry.
        for (String value : joined.split(",")) if (!value.isEmpty()) into.add(value);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Lets the sendBlockUpdated call in changed() carry this entity's data to clients.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        // The client reads this position back to find the same emitter for its screen.
        buf.writeBlockPos(worldPosition);
    }

    @Override
    public Component getDisplayName() {
        // The screen title is the block's translated name.
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu is bound to this very emitter, so its edits go through the setters above.
        return new LaserEmitterScreenHandler(id, inventory, this);
    }
}
