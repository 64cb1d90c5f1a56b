/*
 * Gives the laser emitter its block behaviour. Its single state value is a six-way FACING that
 * defaults to north. Placing the block makes the placing player the owner of its
 * LaserEmitterBlockEntity. Using it opens that entity's screen, but only for players who are
 * allowed and who pass the owner lock. On the server, each tick hands the entity to
 * LaserBeamNetwork.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.LaserEmitterBlockEntity;
import net.draviria.justifylasers.item.PortalConfiguratorItem;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/** A laser emitter; its beam leaves along FACING while the block entity is active. */
public class LaserEmitterBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public LaserEmitterBlock(BlockBehaviour.Properties settings) {
        // Hands the superclass a factory that builds this same block type from a properties
        // object.
        super(settings, LaserEmitterBlock::new);
        // Runs after the superclass constructor has called createBlockStateDefinition, so FACING
        // already exists in the state definition when it is set here.
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaserEmitterBlockEntity(pos, state);
    }

    /** The placing player becomes the owner. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a Player placer sets an owner. Any other placer, or a missing block entity, leaves
        // the owner null, and LaserComponentBlockEntity.canAccess then lets everyone in.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof LaserEmitterBlockEntity emitter)
            emitter.owner(player.getUUID());
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Configurator clicks are left to the item, and only permitted players get the screen.
        if (player.getMainHandItem().getItem() instanceof PortalConfiguratorItem || !PortalAuthoringScreenHandler.permitted(player))
            return InteractionResult.PASS;
        // Both sides return SUCCESS, but only the server opens the screen. It also checks the
        // emitter's lock (owner, unlocked or game master) and whether the player may interact at
        // this position, so a refused player's click is still consumed without showing a screen.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof LaserEmitterBlockEntity emitter
                && player instanceof ServerPlayer server && emitter.canAccess(server) && level.mayInteract(player, pos))
            Platform.openScreen(player, emitter);
        return InteractionResult.SUCCESS;
    }

    /** The server ticker keeps the emitter known to the beam network. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. On the server, laserTicker links the lambda to the emitter's
        // block entity type.
        return level.isClientSide() ? null : laserTicker(type, ModPortals.PORTAL_LASER_EMITTER_ENTITY,
                (tickLevel, tickPos, tickState, entity) -> LaserEmitterBlockEntity.tick(tickLevel, tickPos, tickState, entity));
    }
}
