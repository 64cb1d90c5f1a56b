// Stand-in for Minecraft's net.minecraft.world.level.block.RedStoneWireBlock: dust carrying power 0-15, losing one per wire step.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RedStoneWireBlock extends Block {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);
    /** False while a wire reads its neighbours, so wires do not count each other as direct sources. */
    private boolean shouldSignal = true;

    public RedStoneWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(POWER, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only POWER is registered here, so every wire state differs by power alone; the game's
        // wire also keeps a north, east, south and west connection property.
        builder.add(POWER);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same full-width slab one pixel high for every state; the game's wire builds its
        // shape from its connections.
        return SHAPE;
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return shouldSignal;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Any side but down gets the full power, whether the wire points that way or not; the
        // game's wire gives 0 to a horizontal side it is not connected to.
        return !shouldSignal || direction == Direction.DOWN ? 0 : state.getValue(POWER);
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getSignal(state, level, pos, direction);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        if (!old.is(this) && !level.isClientSide()) updatePowerStrength(level, pos, state);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block source, Orientation from, boolean notify) {
        // Power is recomputed even where the wire can no longer stand; the game's wire checks
        // canSurvive first and drops itself instead.
        if (!level.isClientSide()) updatePowerStrength(level, pos, state);
    }

    private void updatePowerStrength(Level level, BlockPos pos, BlockState state) {
        shouldSignal = false;
        int power;
        try {
            power = level.getBestNeighborSignal(pos);
        } finally {
            shouldSignal = true;
        }
        if (power < 15) {
            BlockPos above = pos.above();
            boolean aboveFree = !level.getBlockState(above).isRedstoneConductor(level, above);
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos side = pos.relative(direction);
                BlockState sideState = level.getBlockState(side);
                power = Math.max(power, wirePower(sideState) - 1);
                if (sideState.isRedstoneConductor(level, side)) {
                    if (aboveFree) power = Math.max(power, wirePower(level.getBlockState(side.above())) - 1);
                } else {
                    power = Math.max(power, wirePower(level.getBlockState(side.below())) - 1);
                }
            }
        }
        if (state.getValue(POWER) != power && level.getBlockState(pos) == state) {
            level.setBlock(pos, state.setValue(POWER, power), Block.UPDATE_CLIENTS);
            level.updateNeighborsAt(pos, this);
            for (Direction direction : Direction.values()) level.updateNeighborsAt(pos.relative(direction), this);
        }
    }

    private int wirePower(BlockState state) {
        return state.is(this) ? state.getValue(POWER) : 0;
    }
}
