package net.draviria.justifylasers.platform;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

/** Results of an item's use; the stack is the one used, which this game version no longer returns. */
public final class ItemInteraction {
    public static InteractionResult consume(ItemStack stack) {
        return InteractionResult.CONSUME;
    }

    public static InteractionResult pass(ItemStack stack) {
        return InteractionResult.PASS;
    }

    /** SUCCESS on the client, which swings the arm; CONSUME on the server. */
    public static InteractionResult sidedSuccess(ItemStack stack, boolean clientSide) {
        return clientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    private ItemInteraction() {
    }
}
