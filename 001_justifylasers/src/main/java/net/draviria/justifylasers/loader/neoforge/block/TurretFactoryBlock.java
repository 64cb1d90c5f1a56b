/*
 * Defines a multi-part block whose pieces are placed together, facing the same way, with the one
 * block entity held by piece 0. Placement checks every piece position given by part() and refuses
 * the whole block if any single position fails. Only piece 0 gets a block entity and a ticker.
 * Using any piece reaches that entity through origin().
 */
package net.draviria.justifylasers.loader.neoforge.block;

import net.draviria.justifylasers.loader.neoforge.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.PortalAuthoringScreenHandler;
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
import org.jetbrains.annotations.Nullable;

public final class TurretFactoryBlock extends SquareEmitterBlock {
    public TurretFactoryBlock(BlockBehaviour.Properties settings) {
        super(settings, TurretFactoryBlock::new, 3, 3D);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.SOUTH));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the placing player: a player looking north gives FACING
        // south.
        var face = context.getHorizontalDirection().getOpposite();
        var world = context.getLevel();
        for (var piece = 0; piece < parts(); piece++) {
            var pos = part(context.getClickedPos(), face, piece);
            // Each position must be inside build height, inside the world border and in a loaded
            // chunk. It must also be replaceable, open to the player when there is one, and
            // unobstructed for that piece's own PART state. Returning null refuses the placement,
            // so no partial structure is left behind.
            if (world.isOutsideBuildHeight(pos)
                    || !world.getWorldBorder().isWithinBounds(pos)
                    || !world.hasChunkAt(pos)
                    || !world.getBlockState(pos).canBeReplaced(context)
                    || context.getPlayer() != null && !world.mayInteract(context.getPlayer(), pos)
                    || !world.isUnobstructed(defaultBlockState().setValue(FACING, face).setValue(PART, piece), pos,
                    CollisionContext.empty()))
                return null;
        }
        return defaultBlockState().setValue(FACING, face);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Other pieces hold no entity, so anything that needs the factory has to go through
        // origin().
        return state.getValue(PART) == 0 ? new TurretFactoryBlockEntity(pos, state) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity>
    @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (state.getValue(PART) != 0) return null;
        return laserTicker(type, ModPortals.TURRET_FACTORY_ENTITY, (w, p, s, be) ->
                TurretFactoryBlockEntity.tick(w, p, s, (TurretFactoryBlockEntity) be));
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Looking up origin(pos, state) lets a click on any piece reach the single factory entity;
        // it returns PASS when that entity is absent.
        if (!(level.getBlockEntity(origin(pos, state)) instanceof TurretFactoryBlockEntity factory))
            return InteractionResult.PASS;
        if (!level.isClientSide() && PortalAuthoringScreenHandler.permitted(player)
                && level.mayInteract(player, factory.getBlockPos()))
            Platform.openScreen(player, factory);
        // SUCCESS is returned on both sides, even when no screen opened because the player lacked
        // permission or access, so the click is still consumed.
        return InteractionResult.SUCCESS;
    }
}
