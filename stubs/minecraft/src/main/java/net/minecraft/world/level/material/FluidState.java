// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: one state of a fluid.
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() {
        return owner;
    }

    public boolean isEmpty() {
        return owner.isEmpty();
    }

    public boolean isSource() {
        return owner.isSource(this);
    }

    public int getAmount() {
        return owner.getAmount(this);
    }

    public boolean is(TagKey<Fluid> tag) {
        return owner.is(tag);
    }

    /**
     * Ignores level and pos and always gives the amount over nine (a source's 8 gives about 0.89);
     * in the game a flowing fluid with the same fluid above it is full height, 1.0.
     */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return getAmount() / 9.0F;
    }

    public void tick(ServerLevel level, BlockPos pos, BlockState blockState) {
        owner.tick(level, pos, blockState, this);
    }

    public BlockState createLegacyBlock() {
        return owner.createLegacyBlock(this);
    }
}
