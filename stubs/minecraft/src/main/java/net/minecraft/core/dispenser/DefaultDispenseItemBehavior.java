// Stand-in for Minecraft's net.minecraft.core.dispenser.DefaultDispenseItemBehavior: only the members the program calls.
package net.minecraft.core.dispenser;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.phys.Vec3;

/** Throws one item out of the dispenser's face. */
public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
    /**
     * Unlike Minecraft, this stub plays no dispense sound or smoke and throws at a fixed speed
     * without random spread.
     */
    @Override
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        return execute(source, stack);
    }

    protected ItemStack execute(BlockSource source, ItemStack stack) {
        Direction facing = source.state().getValue(DispenserBlock.FACING);
        Vec3 at = Vec3.atCenterOf(source.pos()).add(facing.getStepX() * 0.7, facing.getStepY() * 0.7 - 0.125,
            facing.getStepZ() * 0.7);
        ItemEntity item = new ItemEntity(source.level(), at.x, at.y, at.z, stack.split(1));
        item.setDeltaMovement(facing.getStepX() * 0.3, facing.getStepY() * 0.3 + 0.1, facing.getStepZ() * 0.3);
        source.level().addFreshEntity(item);
        return stack;
    }
}
