package net.draviria.justifylasers.loader.forge.platform;

import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.gel.GelNetwork;
import net.draviria.justifylasers.loader.forge.registry.ModGels;
import net.minecraft.core.BlockPos;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Dispenser integration for the gel system.
 *
 * Tinted gel buckets spawn gel in front of the dispenser (via
 * {@link GelNetwork#spawn}) and are kept if that fails. The Goo Bucket empties
 * its contents into the block in front of the dispenser and falls back to the
 * default dispense behaviour if that fails.
 */
public final class GelDispensing {
    public static void initialize() {
        // Goo Bucket: empty into the block in front of the dispenser and hand
        // back an empty bucket on success.
        DispenserBlock.registerBehavior(ModGels.GOO_BUCKET, new DefaultDispenseItemBehavior() {
            @Override
            protected ItemStack execute(BlockSource pointer, ItemStack stack) {
                var level = pointer.level();
                BlockPos front = pointer.pos().relative(pointer.state().getValue(DispenserBlock.FACING));
                // The cast requires GOO_BUCKET to be a BucketItem; any other item type throws
                // ClassCastException here.
                var item = (BucketItem) stack.getItem();
                // No player is passed, so the emptying is attributed to no one.
                if (item.emptyContents(null, level, front, null)) {
                    item.checkExtraContent(null, level, stack, front);
                    return new ItemStack(Items.BUCKET);
                }
                // On failure the default behaviour throws one item out of the dispenser.
                return super.execute(pointer, stack);
            }
        });

        // Tinted gel buckets: spawn gel just in front of the dispenser, moving outward.
        for (var entry : ModGels.BUCKETS.entrySet()) {
            // Each gel kind gets its own behaviour, and its kind is captured for spawning.
            GelKind kind = entry.getKey();
            Item item = entry.getValue();
            DispenserBlock.registerBehavior(item, new DefaultDispenseItemBehavior() {
                @Override
                protected ItemStack execute(BlockSource pointer, ItemStack stack) {
                    BlockPos pos = pointer.pos();
                    Vec3 normal = Vec3.atLowerCornerOf(pointer.state()
                            .getValue(DispenserBlock.FACING).getNormal());
                    // The target is 0.8 from the dispenser centre, which is 0.3 past its face.
                    // Example: facing east from (10,64,10), the target is (11.3,64.5,10.5).
                    Vec3 target = Vec3.atCenterOf(pos).add(normal.scale(0.8));
                    boolean could = GelNetwork.spawn(pointer.level(), kind, target, normal.scale(0.45), 0.3f, pos);
                    // If spawning fails, the original stack is returned, so the full bucket stays
                    // in the dispenser.
                    return could ? new ItemStack(Items.BUCKET) : stack;
                }
            });
        }
    }

    private GelDispensing() {}
}
