package net.draviria.justifylasers.screen;

import java.util.List;

import net.draviria.justifylasers.block.entity.LaserEmitterBlockEntity;
import net.draviria.justifylasers.laser.LaserColor;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Menu for a laser emitter. The server instance reads the live block entity; the client instance
 * has none and mirrors the synced slots.
 */
public final class LaserEmitterScreenHandler extends PortalAuthoringScreenHandler {
    /** Data slot indices. */
    public static final int ENABLED = 0, REDSTONE = 1, ACTIVE = 2, LOCKED = 3, COLOR = 4, COLORS = 5, EXCLUDED = 6,
            IGNORED = 7;
    private static final int COUNT = 8;

    private final LaserEmitterBlockEntity emitter;
    private final ContainerData values;

    public LaserEmitterScreenHandler(int id, Inventory inventory, BlockPos ignored) {
        this(id, inventory, (LaserEmitterBlockEntity) null);
    }

    public LaserEmitterScreenHandler(int id, Inventory inventory, LaserEmitterBlockEntity emitter) {
        super(ModPortals.PORTAL_LASER_EMITTER_SCREEN, id);
        this.emitter = emitter;
        this.values = emitter == null ? new SimpleContainerData(COUNT) : new ContainerData() {
            @Override
            public int getCount() {
                return COUNT;
            }

            @Override
            public int get(int index) {
                return switch (index) {
                    case ENABLED -> emitter.enabled() ? 1 : 0;
                    case REDSTONE -> emitter.redstone();
                    case ACTIVE -> emitter.active() ? 1 : 0;
                    case LOCKED -> emitter.locked() ? 1 : 0;
                    case COLOR -> emitter.color(emitter.getLevel() == null ? 0 : emitter.getLevel().getGameTime()).ordinal();
                    case COLORS -> emitter.spectrum().size();
                    case EXCLUDED -> emitter.excludedPlayers().size();
                    case IGNORED -> emitter.ignoredTypes().size();
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {}
        };
        addDataSlots(values);
    }

    public int value(int index) {
        return values.get(index);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    protected boolean canConfigure(Player player) {
        // The client instance always passes; the server needs the live emitter within 8 blocks,
        // and a locked one only lets its owner or a game master in.
        return emitter == null || (!emitter.isRemoved() && emitter.getLevel() == player.level()
                && player.distanceToSqr(Vec3.atCenterOf(emitter.getBlockPos())) <= 64.0
                && player.level().getBlockEntity(emitter.getBlockPos()) == emitter
                && (!(player instanceof ServerPlayer server) || emitter.canAccess(server)));
    }

    private boolean editable(Player player) {
        return emitter != null && player.isAlive() && !player.isSpectator() && player.mayBuild() && stillValid(player)
                && player.level().mayInteract(player, emitter.getBlockPos());
    }

    /** Buttons: 0 switches the beam on or off, 1 steps the redstone mode, 2 locks or unlocks, 3 resets. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!editable(player)) return false;
        switch (id) {
            case 0 -> emitter.enabled(!emitter.enabled());
            case 1 -> emitter.redstone(emitter.redstone() + 1);
            case 2 -> emitter.locked(!emitter.locked());
            case 3 -> {
                emitter.enabled(true);
                emitter.redstone(0);
                emitter.spectrum(List.of(LaserColor.RED));
            }
            default -> {
                return false;
            }
        }
        broadcastChanges();
        return true;
    }

    /** Sets the beam's colours from a comma-separated list of colour names or indices. */
    public boolean setSpectrum(Player player, String argument) {
        List<LaserColor> colors = LaserEmitterBlockEntity.parseSpectrum(argument);
        if (colors == null || !editable(player)) return false;
        emitter.spectrum(colors);
        broadcastChanges();
        return true;
    }

    /** Adds or removes a player name the beam leaves alone. */
    public boolean toggleExcludedPlayer(Player player, String name) {
        if (!name.matches("[A-Za-z0-9_]{1,16}") || !editable(player)) return false;
        emitter.toggleExcludedPlayer(name);
        broadcastChanges();
        return true;
    }

    /** Adds or removes an entity type, by id, that the beam leaves alone. */
    public boolean toggleEntityType(Player player, String type) {
        Identifier id;
        try {
            id = Identifier.parse(type);
        } catch (RuntimeException invalid) {
            return false;
        }
        // Unknown ids fall back to the registry's default entry, whose key differs.
        if (!id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(BuiltInRegistries.ENTITY_TYPE.getValue(id))) || !editable(player))
            return false;
        emitter.toggleIgnoredType(id.toString());
        broadcastChanges();
        return true;
    }
}
