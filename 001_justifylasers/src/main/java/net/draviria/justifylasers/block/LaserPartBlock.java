/*
 * Holds a Lasers-addon part's id string and its LaserModule, both fixed at construction. Its state
 * has two values: MOUNT, which may be any of the six sides and defaults to UP, and FACING, which
 * is limited to the four horizontal directions and defaults to north.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.energy.LaserModule;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A laser part of the Lasers addon mounted on a block side (MOUNT) and turned about that side
 * (FACING); this program names it but registers none.
 */
public class LaserPartBlock extends Block {
    /**
     * Built over the whole Direction enum, so it accepts up and down as well, unlike the
     * horizontal-only FACING.
     */
    public static final EnumProperty<Direction> MOUNT = EnumProperty.create("mount", Direction.class);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    private final String partId;
    private final LaserModule module;

    public LaserPartBlock(BlockBehaviour.Properties settings, String partId, LaserModule module) {
        super(settings);
        this.partId = partId;
        this.module = module;
        registerDefaultState(getStateDefinition().any().setValue(MOUNT, Direction.UP).setValue(FACING, Direction.NORTH));
    }

    public String partId() {
        return partId;
    }

    public LaserModule module() {
        return module;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MOUNT, FACING);
    }
}
