// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock: only the members the program calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;

public class DispenserBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty TRIGGERED = BlockStateProperties.TRIGGERED;
    private static final Map<Item, DispenseItemBehavior> DISPENSER_REGISTRY = new HashMap<>();
    private static final DispenseItemBehavior DEFAULT_BEHAVIOR = new DefaultDispenseItemBehavior();

    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Nothing here overrides getStateForPlacement, so a placed dispenser keeps facing north;
        // the game faces it opposite the placer's nearest looking direction.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TRIGGERED, false));
    }

    public static void registerBehavior(ItemLike item, DispenseItemBehavior behavior) {
        DISPENSER_REGISTRY.put(item.asItem(), behavior);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(DispenserBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TRIGGERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DispenserBlockEntity(pos, state);
    }

    /** A rising redstone edge (at the dispenser or the block above it) dispenses once; the game waits 4 ticks first. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block source, Orientation from, boolean notify) {
        boolean powered = level.hasNeighborSignal(pos) || level.hasNeighborSignal(pos.above());
        if (powered == state.getValue(TRIGGERED)) return;
        level.setBlock(pos, state.setValue(TRIGGERED, powered), Block.UPDATE_CLIENTS);
        if (powered && level instanceof ServerLevel server) dispenseFrom(server, state, pos);
    }

    /** Hands a random filled slot's stack to the behaviour registered for its item; what it returns goes back in the slot. */
    protected void dispenseFrom(ServerLevel level, BlockState state, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof DispenserBlockEntity dispenser)) return;
        int slot = dispenser.getRandomSlot(level.getRandom());
        // An empty dispenser just returns here; the game plays its failure sound and sends a
        // block-activate game event.
        if (slot < 0) return;
        ItemStack stack = dispenser.getItem(slot);
        DispenseItemBehavior behavior = DISPENSER_REGISTRY.getOrDefault(stack.getItem(), DEFAULT_BEHAVIOR);
        dispenser.setItem(slot, behavior.dispense(new BlockSource(level, pos, state, dispenser), stack));
    }
}
