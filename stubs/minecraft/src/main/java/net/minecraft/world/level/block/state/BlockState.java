// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: one state of a block.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    /** The position's render seed, a fixed hash of its coordinates. */
    public long getSeed(net.minecraft.core.BlockPos pos) {
        long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        return seed * seed * 42317861L + seed * 11L >> 16;
    }

    @Override
    protected BlockState asState() {
        return this;
    }
}
