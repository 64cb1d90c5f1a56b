// Stand-in for Minecraft's net.minecraft.world.InteractionResult: only the members the program calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public sealed interface InteractionResult {
    Success SUCCESS = new Success(true, null);
    Success CONSUME = new Success(false, null);
    Pass PASS = new Pass();
    Fail FAIL = new Fail();
    /** What a block answers to an item it does not use: the click then tries the block with an empty hand. */
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    /** True when the interaction happened and the hand should stop trying other actions. */
    default boolean consumesAction() {
        return false;
    }

    /** A use that took effect; heldItemTransformedTo, when not null, is what the hand holds after it. */
    record Success(boolean swingHand, ItemStack heldItemTransformedTo) implements InteractionResult {
        public Success heldItemTransformedTo(ItemStack stack) {
            return new Success(swingHand, stack);
        }

        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Pass() implements InteractionResult {
    }

    record Fail() implements InteractionResult {
    }

    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
