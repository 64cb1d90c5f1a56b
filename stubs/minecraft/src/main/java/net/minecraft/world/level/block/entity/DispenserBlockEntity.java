// Stand-in for Minecraft's net.minecraft.world.level.block.entity.DispenserBlockEntity: only the members the program calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** The dispenser's nine slots. */
public class DispenserBlockEntity extends BaseContainerBlockEntity {
    private final ItemStack[] items = new ItemStack[9];

    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.DISPENSER, pos, state);
    }

    protected DispenserBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    /** One of the filled slots, each as likely; -1 when all are empty. */
    public int getRandomSlot(RandomSource random) {
        int slot = -1;
        for (int i = 0, filled = 0; i < items.length; i++) {
            if (!items[i].isEmpty() && random.nextInt(++filled) == 0) slot = i;
        }
        return slot;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        setChanged();
    }
}
