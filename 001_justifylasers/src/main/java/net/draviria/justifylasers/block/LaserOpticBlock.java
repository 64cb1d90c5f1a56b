/*
 * Gives a Lasers-addon optical block a Kind that is fixed when the block is built, plus a six-way
 * FACING state that defaults to north. The Kind is a field and not a state value, so each kind
 * needs its own block instance.
 */
package net.draviria.justifylasers.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** An optical component of the Lasers addon; this program names it but registers none. */
public class LaserOpticBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public enum Kind { MIRROR, SPLITTER, COMBINER, ENERGY_RECEIVER }

    /**
     * Read by LaserOpticBlockEntity.kind() to tell which optic a block entity sits in.
     */
    private final Kind kind;

    public LaserOpticBlock(BlockBehaviour.Properties settings, Kind kind) {
        super(settings);
        this.kind = kind;
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.NORTH));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
