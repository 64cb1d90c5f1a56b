/*
 * Gives the goo bucket and each gel bucket their own dispenser action. The goo bucket pours its
 * fluid into the block the dispenser faces and hands back an empty bucket. Each gel bucket
 * launches its gel kind through GelNetwork from just outside the dispenser face instead.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import net.draviria.justifylasers.loader.neoforge.gel.GelNetwork;
import net.draviria.justifylasers.loader.neoforge.registry.ModGels;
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
    /** Registers the dispenser behaviors for the goo bucket and the gel buckets. */
    public static void initialize() {
        DispenserBlock.registerBehavior(ModGels.GOO_BUCKET, new DefaultDispenseItemBehavior() {
            @Override
            protected ItemStack execute(BlockSource pointer, ItemStack stack) {
                ServerLevel world = pointer.level();
                // The target is the block next to the dispenser in its FACING direction, where the
                // fluid is poured.
                BlockPos pos = pointer.pos().relative(pointer.state().getValue(DispenserBlock.FACING));
                BucketItem item = (BucketItem) stack.getItem();
                // There is no player, so null is passed for it. True means the fluid was placed.
                if (item.emptyContents(null, world, pos, null)) {
                    item.checkExtraContent(null, world, stack, pos);

                    return new ItemStack(Items.BUCKET);
                }
                // If placement fails, the stack goes to the default behavior, which drops one item
                // out of the dispenser.
                return super.execute(pointer, stack);
            }
        });
        ModGels.BUCKETS.forEach((kind, item) -> DispenserBlock.registerBehavior(item, new DefaultDispenseItemBehavior() {
            @Override
            protected ItemStack execute(BlockSource pointer, ItemStack stack) {
                BlockPos pos = pointer.pos();
                // The facing direction as a unit vector; facing east gives (1, 0, 0).
                Vec3 n = Vec3.atLowerCornerOf(pointer.state().getValue(DispenserBlock.FACING).getUnitVec3i());
                // The gel starts 0.8 blocks out from the dispenser center and moves at 0.45 along
                // the facing. A dispenser at (10, 64, 5) facing east spawns it at (11.3, 64.5,
                // 5.5) with velocity (0.45, 0, 0).
                if (GelNetwork.spawn(pointer.level(), kind, Vec3.atCenterOf(pos).add(n.scale(0.8)), n.scale(0.45), 0.3f, pos))
                    return new ItemStack(Items.BUCKET);
                // Handing back the same stack leaves the dispenser contents unchanged when
                // spawning fails.
                return stack;
            }
        }));
    }

    private GelDispensing() {
    }
}
