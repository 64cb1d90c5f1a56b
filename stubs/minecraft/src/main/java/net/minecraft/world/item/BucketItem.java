// Stand-in for Minecraft's net.minecraft.world.item.BucketItem: only the members the program calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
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
