// Stand-in for Minecraft's net.minecraft.world.item.BucketItem: only the members the program calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    /**
     * The empty bucket picks up the fluid source the player looks at and becomes that fluid's bucket. A full one is
     * emptied against the face of the block the player looks at; outside creative the player is left holding an empty
     * bucket.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        BlockHitResult hit = getPlayerPOVHitResult(level, player,
                content == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE);
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResult.PASS;
        BlockPos target = hit.getBlockPos().relative(hit.getDirection());
        if (!level.mayInteract(player, hit.getBlockPos()) || !player.mayBuild()) return InteractionResult.FAIL;
        ItemStack stack = player.getItemInHand(hand);
        if (content == Fluids.EMPTY) {
            BlockState state = level.getBlockState(hit.getBlockPos());
            ItemStack filled = state.getBlock() instanceof LiquidBlock liquid
                    ? liquid.pickupBlock(player, level, hit.getBlockPos(), state) : ItemStack.EMPTY;
            if (filled.isEmpty()) return InteractionResult.FAIL;
            fill(player, hand, stack, filled);
            return InteractionResult.SUCCESS;
        }
        if (!emptyContents(player, level, target, hit)) return InteractionResult.FAIL;
        checkExtraContent(player, level, stack, target);
        if (!player.isCreative()) player.setItemInHand(hand, new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
    }

    /**
     * One empty bucket of the stack becomes the filled one: in the hand when it was the last, else in the inventory
     * (or dropped when that is full). A creative player keeps the empty bucket and gets a filled one if it has none.
     */
    private static void fill(Player player, InteractionHand hand, ItemStack stack, ItemStack filled) {
        if (player.isCreative()) {
            if (!player.getInventory().contains(filled)) player.getInventory().add(filled);
        } else if (stack.getCount() == 1) {
            player.setItemInHand(hand, filled);
        } else {
            stack.shrink(1);
            if (!player.getInventory().add(filled)) player.drop(filled, false);
        }
    }

    /** Places the bucket's fluid as its source block at pos when that spot is air. */
    public boolean emptyContents(LivingEntity user, Level level, BlockPos pos, BlockHitResult hit) {
        return level.getBlockState(pos).isAir()
                && level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), 11);
    }

    /** Buckets holding a mob release it here; a plain fluid bucket has nothing extra. */
    public void checkExtraContent(LivingEntity user, Level level, ItemStack stack, BlockPos pos) {
    }
}
