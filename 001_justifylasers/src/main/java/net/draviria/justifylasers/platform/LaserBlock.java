package net.draviria.justifylasers.platform;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Base of the program's entity blocks: one codec built from the block's own factory, use routed
 * to useLaser, and an onRemove hook run before a replacement is stored.
 */
public abstract class LaserBlock extends BaseEntityBlock {
    private final MapCodec<? extends LaserBlock> codec;

    protected LaserBlock(Properties properties, Function<Properties, ? extends LaserBlock> factory) {
        super(properties);
        codec = simpleCodec(factory::apply);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return useLaser(state, level, pos, player, hit);
    }

    /** The block's use, with or without an item in hand. */
    protected abstract InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit);

    /** The ticker when the type asked for is the block's own block entity type, else null. */
    @SuppressWarnings("unchecked")
    protected static <A extends BlockEntity, E extends BlockEntity> BlockEntityTicker<A> laserTicker(
            BlockEntityType<A> type, BlockEntityType<E> expected, BlockEntityTicker<? super E> ticker) {
        return expected == type ? (BlockEntityTicker<A>) ticker : null;
    }

    /**
     * Runs through mixin/LaserBlockReplacementMixin when the chunk replaces this state, before the
     * new state is stored and while the block entity is still present; moved is the flag for a
     * move by piston. Nothing by default: the game removes the block entity afterwards.
     */
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
    }
}
