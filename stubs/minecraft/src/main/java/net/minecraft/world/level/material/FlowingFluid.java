// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: source/flowing pairs with a level, and
// their flow at each scheduled tick (down first, else sideways towards the nearest drop, losing getDropOff a cell).
package net.minecraft.world.level.material;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_FLOWING;
    /** The slope distance of a direction that leads to no drop within reach. */
    private static final int NO_DROP = 1000;

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        builder.add(FALLING);
    }

    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    /** Whether two sources beside a cell turn it into a source too. */
    protected abstract boolean canConvertToSource(ServerLevel level);

    /** How much the amount falls with each cell the fluid flows sideways. */
    protected abstract int getDropOff(LevelReader level);

    /** How many cells sideways the fluid looks for a drop to flow towards. */
    protected abstract int getSlopeFindDistance(LevelReader level);

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState().setValue(FALLING, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }

    protected static int getLegacyLevel(FluidState state) {
        return state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8) + (state.getValue(FALLING) ? 8 : 0);
    }

    /**
     * A flowing cell first takes the state its neighbours give it (or dries up), then the fluid spreads from it. Each
     * cell it changes schedules its own next tick (LiquidBlock.onPlace), and tells its neighbours to.
     */
    @Override
    protected void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState fluidState) {
        if (!fluidState.isSource()) {
            FluidState next = getNewLiquid(level, pos);
            if (next.isEmpty()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                return;
            }
            if (next != fluidState) {
                fluidState = next;
                level.setBlock(pos, next.createLegacyBlock(), Block.UPDATE_ALL);
            }
        }
        spread(level, pos, fluidState);
    }

    /**
     * The state the cell at pos gets from its neighbours: a source between two sources (when the fluid allows it,
     * over something solid or a source), a full falling flow under the fluid, else the highest sideways neighbour
     * less the drop-off; empty when that is nothing.
     */
    private FluidState getNewLiquid(ServerLevel level, BlockPos pos) {
        int highest = 0;
        int sources = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            FluidState side = level.getFluidState(pos.relative(direction));
            if (!side.getType().isSame(this)) continue;
            if (side.isSource()) sources++;
            highest = Math.max(highest, side.getAmount());
        }
        if (sources >= 2 && canConvertToSource(level)) {
            BlockState below = level.getBlockState(pos.below());
            FluidState belowFluid = below.getFluidState();
            if (below.blocksMotion() || belowFluid.getType().isSame(this) && belowFluid.isSource()) return getSource(false);
        }
        if (level.getFluidState(pos.above()).getType().isSame(this)) return getFlowing(8, true);
        int amount = highest - getDropOff(level);
        return amount <= 0 ? Fluids.EMPTY.defaultFluidState() : getFlowing(amount, false);
    }

    /**
     * Flows into the cell below when it can; a source with three source neighbours also flows sideways then. Other
     * fluid flows sideways only when it does not stand over a drop.
     */
    private void spread(ServerLevel level, BlockPos pos, FluidState fluidState) {
        BlockPos below = pos.below();
        if (canHold(level.getBlockState(below))) {
            level.setBlock(below, getNewLiquid(level, below).createLegacyBlock(), Block.UPDATE_ALL);
            if (sourceNeighbours(level, pos) >= 3) spreadToSides(level, pos, fluidState);
        } else if (fluidState.isSource() || !isDrop(level, below)) {
            spreadToSides(level, pos, fluidState);
        }
    }

    private void spreadToSides(ServerLevel level, BlockPos pos, FluidState fluidState) {
        int amount = fluidState.getValue(FALLING) ? 7 : fluidState.getAmount() - getDropOff(level);
        if (amount <= 0) return;
        for (Map.Entry<Direction, FluidState> entry : getSpread(level, pos).entrySet()) {
            BlockPos side = pos.relative(entry.getKey());
            if (canHold(level.getBlockState(side))) level.setBlock(side, entry.getValue().createLegacyBlock(), Block.UPDATE_ALL);
        }
    }

    /** The open sides the fluid flows to: those nearest to a drop, or every open side when no drop is in reach. */
    private Map<Direction, FluidState> getSpread(ServerLevel level, BlockPos pos) {
        Map<Direction, FluidState> spread = new EnumMap<>(Direction.class);
        int nearest = NO_DROP;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(direction);
            if (!isOpen(level.getBlockState(side))) continue;
            int distance = isDrop(level, side.below()) ? 0 : slopeDistance(level, side, 1, direction.getOpposite());
            if (distance < nearest) spread.clear();
            if (distance <= nearest) {
                nearest = distance;
                spread.put(direction, getNewLiquid(level, side));
            }
        }
        return spread;
    }

    /** How many cells further sideways from pos (not back towards from) the nearest drop lies. */
    private int slopeDistance(ServerLevel level, BlockPos pos, int depth, Direction from) {
        int nearest = NO_DROP;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (direction == from) continue;
            BlockPos side = pos.relative(direction);
            if (!isOpen(level.getBlockState(side))) continue;
            if (isDrop(level, side.below())) return depth;
            if (depth < getSlopeFindDistance(level)) nearest = Math.min(nearest, slopeDistance(level, side, depth + 1, direction.getOpposite()));
        }
        return nearest;
    }

    private int sourceNeighbours(ServerLevel level, BlockPos pos) {
        int sources = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            FluidState side = level.getFluidState(pos.relative(direction));
            if (side.getType().isSame(this) && side.isSource()) sources++;
        }
        return sources;
    }

    /** A cell the fluid can flow into: empty. */
    private static boolean canHold(BlockState state) {
        return state.isAir();
    }

    /** A cell the fluid can flow through: empty, or its own flow. */
    private boolean isOpen(BlockState state) {
        FluidState fluid = state.getFluidState();
        return canHold(state) || fluid.getType().isSame(this) && !fluid.isSource();
    }

    /** A cell under the fluid that it would fall into or already fills. */
    private boolean isDrop(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return canHold(state) || state.getFluidState().getType().isSame(this);
    }
}
