/*
 * Registers dispenser behaviors for the goo bucket and for each entry in ModGels.BUCKETS. The goo
 * bucket places its fluid in the block the dispenser faces. Each gel bucket instead launches gel
 * from in front of the dispenser through GelNetwork.spawn. Both give back an empty bucket on
 * success.
 */
package net.draviria.justifylasers.platform;

import net.draviria.justifylasers.gel.GelNetwork;
import net.draviria.justifylasers.registry.ModGels;
import net.minecraft.core.BlockPos;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.phys.Vec3;

public final class GelDispensing {
    public static void initialize() {
        DispenserBlock.registerBehavior(ModGels.GOO_BUCKET, new DefaultDispenseItemBehavior() {
            @Override
            protected ItemStack execute(BlockSource pointer, ItemStack stack) {
                ServerLevel world = pointer.level();
                // The target is the block next to the dispenser on its facing side.
                BlockPos pos = pointer.pos().relative(pointer.state().getValue(DispenserBlock.FACING));
                BucketItem bucket = (BucketItem) stack.getItem();
                if (bucket.emptyContents(null, world, pos, null)) {
                    bucket.checkExtraContent(null, world, stack, pos);
                    return new ItemStack(Items.BUCKET);
                }
                // If placement fails, the default behavior drops the stack out of the dispenser as
                // an item.
                return super.execute(pointer, stack);
            }
        });
        ModGels.BUCKETS.forEach((kind, item) -> DispenserBlock.registerBehavior(item, new DefaultDispenseItemBehavior() {
            @Override
            protected ItemStack execute(BlockSource pointer, ItemStack stack) {
                BlockPos pos = pointer.pos();
                Vec3 n = Vec3.atLowerCornerOf(pointer.state().getValue(DispenserBlock.FACING).getUnitVec3i());
                // The gel starts 0.8 blocks from the dispenser centre, which is 0.3 past its face,
                // and moves at 0.45 along the facing.
                if (GelNetwork.spawn(pointer.level(), kind, Vec3.atCenterOf(pos).add(n.scale(0.8)), n.scale(0.45), 0.3F, pos)) {
                    return new ItemStack(Items.BUCKET);
                }
                // On failure the gel bucket stays in the dispenser unchanged.
                return stack;
            }
        }));
    }

    private GelDispensing() {
    }
}
