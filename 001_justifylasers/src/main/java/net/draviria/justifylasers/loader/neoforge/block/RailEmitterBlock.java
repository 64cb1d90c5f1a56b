/*
 * Defines the block at one end of a rail. Using it opens the controller of that rail's mover, or,
 * when no mover is found, tells the player where to place one or that the rail is unpaired. Its
 * horizontal FACING sets the outline and collision box, and sneaking with it turns that facing
 * clockwise. Every effect of use happens on the server after the permission checks. The block
 * entity is ticked through the laser ticker with no side filter.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.loader.neoforge.item.PortalConfiguratorItem;
import net.draviria.justifylasers.loader.neoforge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.neoforge.mover.RailNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.PortalAuthoringScreenHandler;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Emitter block of a rail; using it opens the rail's mover controller (see {@link MovingPlatforms}). */
public final class RailEmitterBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public RailEmitterBlock(BlockBehaviour.Properties settings) {
        super(settings, RailEmitterBlock::new);
        // South is only the default; placement always sets a facing.
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking a wall face uses that face's direction. Clicking a floor or ceiling uses the
        // opposite of the player's facing, so the emitter points back at the placer. For example,
        // a player looking north who clicks a floor gets SOUTH.
        return defaultBlockState().setValue(FACING, context.getClickedFace().getAxis().isHorizontal()
                ? context.getClickedFace() : context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A north or south facing gives a bar 0.44 wide in X that runs the full block along Z;
        // east or west swaps the axes. Both bars are 0.75 high.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z
                ? Shapes.box(0.28, 0, 0, 0.72, 0.75, 1)
                : Shapes.box(0, 0, 0.28, 1, 0.75, 0.72);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RailEmitterBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Holding a configurator in the main hand passes the click on instead of handling it here.
        if (player.getMainHandItem().getItem() instanceof PortalConfiguratorItem) {
            return InteractionResult.PASS;
        }
        if (!PortalAuthoringScreenHandler.permitted(player)) {
            return InteractionResult.PASS;
        }
        // The client, and players who may not interact at pos, stop here with SUCCESS and no
        // change.
        if (level.isClientSide() || !level.mayInteract(player, pos)) {
            return InteractionResult.SUCCESS;
        }
        if (player.isShiftKeyDown()) {
            // Sneaking rotates the facing a quarter turn clockwise, e.g. NORTH to EAST, instead of
            // opening anything.
            level.setBlock(pos, state.setValue(FACING, state.getValue(FACING).getClockWise()), Block.UPDATE_ALL);
            player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.rail.rotated"));
            return InteractionResult.SUCCESS;
        }
        MoverBlockEntity mover = MovingPlatforms.controller(level, pos);
        // The mover screen also needs permission at the mover's own position; without it the code
        // falls through to the placement or unpaired message.
        if (mover != null && level.mayInteract(player, mover.getBlockPos())) {
            Platform.openScreen(player, mover);
        } else if (level.getBlockEntity(pos) instanceof RailEmitterBlockEntity emitter
                && RailNetwork.valid(level, pos, emitter.partner())) {
            // Where to place the mover: the routed rail's point, or two blocks ahead of the beam origin
            BlockPos point = BlockPos.containing((emitter.routed()
                    ? RailNetwork.point(pos)
                    : emitter.beamOrigin().add(Vec3.atLowerCornerOf(emitter.facing().getUnitVec3i())
                            .scale(2.0))).add(-1, -0.25, -1));
            // The reported block is the chosen spot moved by (-1, -0.25, -1) and then floored.
            // Example: a beam origin of (10.5, 64.5, 20.5) facing south, advanced 2, gives (10.5,
            // 64.5, 22.5), then (9.5, 64.25, 21.5), which is block (9, 64, 21).
            player.sendSystemMessage(Component.translatable("gui.justify_portal_gun.rail.place",
                    point.getX(), point.getY(), point.getZ()));
        } else {
            // This is reached when no usable mover exists and the block entity is missing or
            // RailNetwork.valid rejects its partner.
            player.sendSystemMessage(Component.translatable("gui.justify_portal_gun.rail.unpaired"));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Unlike the pedestal, this has no client-side check, so the ticker from laserTicker is
        // requested on both sides.
        return laserTicker(type, ModPortals.RAIL_EMITTER_ENTITY,
                (tickLevel, tickPos, tickState, entity) -> RailEmitterBlockEntity.tick(tickLevel, tickPos, tickState,
                        (RailEmitterBlockEntity) entity));
    }
}
