/*
 * Gives the laser receiver its block behaviour. The state holds a six-way FACING, a LIT flag and
 * the COLOR of the beam. LIT alone decides the redstone output. Use opens the receiver's screen
 * for players who are allowed. Only the client ticks its block entity.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.item.PortalConfiguratorItem;
import net.draviria.justifylasers.laser.LaserColor;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A laser receiver, lit by a beam reaching its front (FACING side). While LIT it gives a full
 * redstone signal on every side; COLOR is the colour of the beam that lit it.
 */
public class LaserReceiverBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * Accepts every LaserColor value. COLOR stays in the state even while the receiver is unlit,
     * and it defaults to RED.
     */
    public static final EnumProperty<LaserColor> COLOR = EnumProperty.create("color", LaserColor.class);

    public LaserReceiverBlock(BlockBehaviour.Properties settings) {
        super(settings, LaserReceiverBlock::new);
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.NORTH).setValue(LIT, false)
                .setValue(COLOR, LaserColor.RED));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT, COLOR);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaserReceiverBlockEntity(pos, state);
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        // Returns true for every state, so neighbours always ask getSignal. That call gives 0
        // while unlit.
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The direction is ignored. A lit receiver gives 15 toward every side, and an unlit one
        // gives 0.
        return state.getValue(LIT) ? 15 : 0;
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The strong signal equals the weak one. A lit receiver therefore strongly powers the
        // blocks next to it, so redstone can be driven through a solid block beside it.
        return getSignal(state, level, pos, direction);
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The same gate as the emitter: clicks made with a configurator are passed on to the item,
        // and players who are not allowed get PASS.
        if (player.getMainHandItem().getItem() instanceof PortalConfiguratorItem || !PortalAuthoringScreenHandler.permitted(player))
            return InteractionResult.PASS;
        // Unlike the emitter, there is no owner or lock check here. The server opens the screen
        // once mayInteract allows it.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof LaserReceiverBlockEntity receiver && level.mayInteract(player, pos))
            Platform.openScreen(player, receiver);
        return InteractionResult.SUCCESS;
    }

    /** Only the client ticks, to turn a relay's rotor. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Reversed from the emitter: the server gets no ticker, and the client ticks with the
        // receiver's entity type.
        return level.isClientSide() ? laserTicker(type, ModPortals.PORTAL_LASER_RECEIVER_ENTITY,
                (tickLevel, tickPos, tickState, entity) -> LaserReceiverBlockEntity.tick(tickLevel, tickPos, tickState, entity)) : null;
    }
}
