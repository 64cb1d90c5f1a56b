package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.MoverBlock;
import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.mover.MoverKind;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for the mover family. Its 16 data slots are MoverBlockEntity.value(0..15): 0 the kind, 1..9
 * the settings, 10..15 live state. Editable keys are 1..9, 13 (arm surface) and 16 (link rail).
 */
public final class MoverScreenHandler extends PortalAuthoringScreenHandler {
    public static final int KIND = 0;
    private final MoverBlockEntity mover;
    private final ContainerData values;

    /** Client side: the opening token carries the kind ordinal in x. */
    public MoverScreenHandler(int id, Inventory inv, BlockPos token) {
        this(id, inv, (MoverBlockEntity) null); values.set(KIND, token.getX());
    }

    public MoverScreenHandler(int id, Inventory inv, MoverBlockEntity mover) {
        super(ModPortals.MOVER_SCREEN, id); this.mover = mover;
        // Writes on the server copy are ignored; it always reads the live block entity.
        values = mover == null ? new SimpleContainerData(16) : new ContainerData() {
            public int getCount() { return 16; } public int get(int k) { return mover.value(k); } public void set(int k, int v) {}
        };
        addDataSlots(values);
    }

    public int value(int key) { return values.get(key); }
    public MoverKind kind() { return MoverKind.values()[Math.floorMod(value(KIND), MoverKind.values().length)]; }
    @Override protected boolean canConfigure(Player p) {
        return mover == null || (!mover.isRemoved() && mover.getLevel() == p.level()
            && mover.withinReach(p) && p.level().getBlockEntity(mover.getBlockPos()) == mover);
    }
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }

    public boolean setting(Player p, int key, String argument) {
        if (mover == null || p.level().isClientSide() || !stillValid(p) || p.containerMenu != this
            || key < 1 || (key > 9 && key != 13 && key != 16) || argument.length() > 8) return false;
        // Interaction must be allowed on every cell the mover occupies.
        for (BlockPos pos : MoverBlock.cells(mover.getBlockPos(), mover.getBlockState()))
            if (!p.level().mayInteract(p, pos)) return false;
        try {
            mover.setting(key, Integer.parseInt(argument)); broadcastChanges(); return true;
        } catch (IllegalArgumentException invalid) { return false; }
    }
}
