/*
 * Serves the configuration menu of a vacuum tube block entity, mirroring the server's six tube
 * values into data slots for the client copy, which is built without a tube. setting() parses a
 * short number for keys 1 to 4, but only while the player is inside the tube's reach box and may
 * interact at every block the tube's shape occupies.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.tube.TubeKind;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class VacuumTubeScreenHandler extends PortalAuthoringScreenHandler {
    private final VacuumTubeBlockEntity tube;
    private final ContainerData values;

    public VacuumTubeScreenHandler(int id, Inventory inventory, @SuppressWarnings("unused") BlockPos token) {
        this(id, inventory, (VacuumTubeBlockEntity) null);
    }

    public VacuumTubeScreenHandler(int id, Inventory inventory, VacuumTubeBlockEntity tube) {
        super(ModPortals.VACUUM_TUBE_SCREEN, id);
        this.tube = tube;
        values = tube == null ? new SimpleContainerData(6) : new ContainerData() {
            @Override
            public int getCount() {
                return 6;
            }

            @Override
            public void set(int k, int v) {}

            @Override
            public int get(int k) {
                return tube.value(k);
            }
        };
        addDataSlots(values);
    }

    public int value(int k) {
        return values.get(k);
    }

    public TubeKind kind() {
        // floorMod keeps any synced value in range, so -1 maps to the last kind, and a value equal
        // to the kind count wraps to the first.
        return TubeKind.values()[Math.floorMod(value(0), TubeKind.values().length)];
    }

    @Override
    protected boolean canConfigure(Player p) {
        // Reach is the tube's bounds grown by 8 blocks on each side instead of a distance from one
        // block, so long tubes can be edited from anywhere along them.
        return tube == null || !tube.isRemoved() && tube.getLevel() == p.level()
                && tube.bounds().inflate(8.0).contains(p.position()) && p.level().getBlockEntity(tube.getBlockPos()) == tube;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int slot) {
        return ItemStack.EMPTY;
    }

    public boolean setting(Player p, int key, String text) {
        if (tube == null || p.level().isClientSide() || !stillValid(p) || p.containerMenu != this
                || key < 1 || key > 4 || text.length() > 8) return false;
        // The keys of shapes() are offsets from the tube's position, and each resulting block must
        // allow interaction.
        for (BlockPos relative : tube.shapes().keySet())
            if (!p.level().mayInteract(p, tube.getBlockPos().offset(relative))) return false;
        try {
            tube.setting(key, Integer.parseInt(text));
            broadcastChanges();
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
