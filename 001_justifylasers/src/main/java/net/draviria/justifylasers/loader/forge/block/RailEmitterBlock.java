/*
 * Gives a rail emitter a horizontal facing, a narrow shape laid along that facing, a
 * RailEmitterBlockEntity and its ticker. Clicks go to a held configurator first and then need
 * authoring permission. Only the server acts on a click. MovingPlatforms supplies the controlling
 * mover, and the emitter's partner, checked by RailNetwork, decides whether a placement hint is
 * given.
 */
package net.draviria.justifylasers.loader.forge.block;

import net.draviria.justifylasers.loader.forge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.loader.forge.item.PortalConfiguratorItem;
import net.draviria.justifylasers.loader.forge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.forge.mover.RailNetwork;
import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Rail emitter for movers. Sneak-use rotates it; plain use opens the controlling mover's
 * screen, or reports where the mover should be placed, or that the emitter is unpaired.
 */
public final class RailEmitterBlock extends LaserBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public RailEmitterBlock(BlockBehaviour.Properties s) {
        super(s, RailEmitterBlock::new);
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    /**
     * For example, clicking the south side of a block faces SOUTH, and clicking a floor while
     * looking north also faces SOUTH.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // Face away from a clicked wall; otherwise face the placer.
        return defaultBlockState().setValue(FACING, c.getClickedFace().getAxis().isHorizontal()
                ? c.getClickedFace() : c.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState s) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /**
     * The 0.28 to 0.72 span leaves a 0.44-wide bar centred in the block, 0.75 high.
     */
    @Override
    public VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        // Long along the facing axis, narrow across it.
        return s.getValue(FACING).getAxis() == Direction.Axis.Z
                ? Shapes.box(0.28, 0.0, 0.0, 0.72, 0.75, 1.0)
                : Shapes.box(0.0, 0.0, 0.28, 1.0, 0.75, 0.72);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        // Collision equals the outline, so the emitter is solid to entities.
        return getShape(s, w, p, c);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
        return new RailEmitterBlockEntity(p, s);
    }

    @Override
    protected InteractionResult useLaser(
            BlockState s, Level w, BlockPos p, Player player, BlockHitResult hit) {
        if (player.getMainHandItem().getItem() instanceof PortalConfiguratorItem) {
            // Leave the click to the configurator item.
            return InteractionResult.PASS;
        }
        // Players who are not permitted get PASS; every other path returns SUCCESS on both sides.
        if (!PortalAuthoringScreenHandler.permitted(player)) {
            return InteractionResult.PASS;
        }
        // Interaction rights are checked here against the emitter, and again against the mover's
        // own position before its screen is opened.
        if (!w.isClientSide && w.mayInteract(player, p)) {
            if (player.isShiftKeyDown()) {
                // Clockwise turns cycle SOUTH, WEST, NORTH, EAST. This message goes to the action
                // bar, while the other replies go to chat.
                w.setBlock(p, s.setValue(FACING, s.getValue(FACING).getClockWise()), Block.UPDATE_ALL);
                player.displayClientMessage(
                        Component.translatable("gui.justify_portal_gun.rail.rotated"), true);
                return InteractionResult.SUCCESS;
            }
            // A controlling mover comes first. If there is none, or the player may not interact at
            // its position, the click falls through to the placement hint.
            MoverBlockEntity be = MovingPlatforms.controller(w, p);
            if (be != null && w.mayInteract(player, be.getBlockPos())) {
                Platform.openScreen(player, be);
            } else if (w.getBlockEntity(p) instanceof RailEmitterBlockEntity emitter
                    && RailNetwork.valid(w, p, emitter.partner())) {
                // Report the block where the mover should be placed.
                BlockPos point = BlockPos.containing((emitter.routed()
                        ? RailNetwork.point(p)
                        : emitter.beamOrigin().add(Vec3.atLowerCornerOf(emitter.facing().getNormal()).scale(2.0)))
                        .add(-1.0, -0.25, -1.0));
                // The base is RailNetwork.point when routed, otherwise two blocks ahead of the
                // beam origin along the facing. Worked: an unrouted emitter facing south with beam
                // origin (10.5, 64.5, 20.5) gives (10.5, 64.5, 22.5). The shift makes that (9.5,
                // 64.25, 21.5), and containing floors it to block (9, 64, 21), the numbers shown.
                player.displayClientMessage(Component.translatable(
                        "gui.justify_portal_gun.rail.place",
                        point.getX(), point.getY(), point.getZ()), false);
            } else {
                // Reached when no usable controller exists and either the block entity is missing
                // or RailNetwork rejects its partner.
                player.displayClientMessage(
                        Component.translatable("gui.justify_portal_gun.rail.unpaired"), false);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level w, BlockState s, BlockEntityType<T> t) {
        // The lambda casts to RailEmitterBlockEntity, matching the RAIL_EMITTER_ENTITY type given
        // to laserTicker; this ticker is returned on both client and server.
        return laserTicker(t, ModPortals.RAIL_EMITTER_ENTITY,
                (level, pos, state, blockEntity) -> RailEmitterBlockEntity.tick(level, pos, state,
                        (RailEmitterBlockEntity) blockEntity));
    }

}
