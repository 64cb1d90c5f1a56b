/*
 * Places and runs a three-part horizontal emitter multiblock. Placement first checks every part
 * position for the facing that points back at the player. Only part 0 gets a
 * TurretFactoryBlockEntity and a ticker. Using any part looks up that origin entity and, on the
 * server, opens its screen for permitted players.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class TurretFactoryBlock extends SquareEmitterBlock {

    public TurretFactoryBlock(final BlockBehaviour.Properties settings) {
        super(settings, TurretFactoryBlock::new, 3, 3D);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.SOUTH));
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The front is turned toward the player: a player looking north gets a block facing SOUTH.
        final Direction face = context.getHorizontalDirection().getOpposite();
        final Level world = context.getLevel();

        // Every part of the multiblock must fit, be replaceable and be reachable by the player.
        for (int i = 0; i < parts(); i++) {
            final BlockPos pos = part(context.getClickedPos(), face, i);
            // Each part is tested with its own PART value, so its collision box is checked against
            // entities there. Returning null makes Minecraft cancel the whole placement, so no
            // partial multiblock is ever placed.
            if (world.isOutsideBuildHeight(pos) || !world.getWorldBorder().isWithinBounds(pos)
                    || !world.hasChunkAt(pos) || !world.getBlockState(pos).canBeReplaced(context)
                    || (context.getPlayer() != null && !world.mayInteract(context.getPlayer(), pos))
                    || !world.isUnobstructed(defaultBlockState().setValue(FACING, face).setValue(PART, i), pos, CollisionContext.empty()))
                return null;
        }

        return defaultBlockState().setValue(FACING, face);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Only the origin part owns the entity. Other parts reach it through origin(pos, state),
        // as useLaser does.
        return state.getValue(PART) == 0 ? new TurretFactoryBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state, final BlockEntityType<T> type) {
        // Parts other than 0 have no entity, so they get no ticker either.
        return state.getValue(PART) != 0 ? null : laserTicker(type, ModPortals.TURRET_FACTORY_ENTITY,
                (level0, pos, state0, be) -> TurretFactoryBlockEntity.tick(level0, pos, state0, be));
    }

    @Override
    protected InteractionResult useLaser(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
        // PASS when the origin holds no factory entity, for example while the structure is being
        // broken.
        if (!(level.getBlockEntity(origin(pos, state)) instanceof final TurretFactoryBlockEntity be)) return InteractionResult.PASS;

        if (!level.isClientSide() && PortalAuthoringScreenHandler.permitted(player) && level.mayInteract(player, be.getBlockPos()))
            Platform.openScreen(player, be);

        // SUCCESS is returned on both sides even when permission or mayInteract fails, so the
        // click is still consumed.
        return InteractionResult.SUCCESS;
    }
}
