/*
 * Handles clicks on a rail emitter: players can rotate it, open the screen of the moving platform
 * that controls it, or learn where its rail point belongs. useLaser first leaves the click alone
 * if the player holds a portal configurator or lacks authoring permission, then acts only on the
 * server. Sneaking turns FACING clockwise. Otherwise MovingPlatforms.controller is tried first,
 * and then RailNetwork's view of the emitter's pairing decides which message is sent. Ticking is
 * handed to RailEmitterBlockEntity.tick.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.item.PortalConfiguratorItem;
import net.draviria.justifylasers.mover.MovingPlatforms;
import net.draviria.justifylasers.mover.RailNetwork;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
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

public final class RailEmitterBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public RailEmitterBlock(BlockBehaviour.Properties settings) {
        super(settings, RailEmitterBlock::new);
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A horizontal clicked face becomes the facing directly; clicking the top or bottom of a
        // block makes the emitter face back toward the player.
        return defaultBlockState().setValue(FACING, context.getClickedFace().getAxis().isHorizontal()
                ? context.getClickedFace() : context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape is a 0.44-wide, 0.75-high strip running the full block length along the facing
        // axis.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z
                ? Shapes.box(0.28, 0, 0, 0.72, 0.75, 1) : Shapes.box(0, 0, 0.28, 1, 0.75, 0.72);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision matches the outline, so entities stand on the same strip that is highlighted.
        return getShape(state, level, pos, context);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RailEmitterBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useLaser(
            BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Holding a configurator or lacking permission returns PASS, leaving the click to other
        // handlers.
        if (player.getMainHandItem().getItem() instanceof PortalConfiguratorItem
                || !PortalAuthoringScreenHandler.permitted(player)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide() || !level.mayInteract(player, pos)) {
            return InteractionResult.SUCCESS;
        }

        if (player.isShiftKeyDown()) {
            // Flag 3 triggers block updates and sends the new state to clients. Four sneaking
            // clicks bring the facing back to where it started.
            level.setBlock(pos, state.setValue(FACING, state.getValue(FACING).getClockWise()), 3);
            player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.rail.rotated"));
            return InteractionResult.SUCCESS;
        }

        // A controlling mover takes priority, but its screen opens only if the player may also
        // interact at the mover's own position; otherwise the code falls through to the pairing
        // check.
        MoverBlockEntity mover = MovingPlatforms.controller(level, pos);
        if (mover != null && level.mayInteract(player, mover.getBlockPos())) {
            Platform.openScreen(player, mover);
        } else if (level.getBlockEntity(pos) instanceof RailEmitterBlockEntity emitter
                && RailNetwork.valid(level, pos, emitter.partner())) {
            // A routed emitter reports its RailNetwork point; otherwise the point is two blocks
            // ahead of the beam origin along the facing. Either point is shifted by (-1, -0.25,
            // -1) and floored. For example, origin (10.5, 64.5, 20.5) facing south becomes (10.5,
            // 64.5, 22.5), then (9.5, 64.25, 21.5), which is block (9, 64, 21).
            BlockPos point = BlockPos.containing((emitter.routed()
                    ? RailNetwork.point(pos) : emitter.beamOrigin().add(
                    Vec3.atLowerCornerOf(emitter.facing().getUnitVec3i()).scale(2)))
                    .add(-1, -0.25, -1));
            player.sendSystemMessage(Component.translatable("gui.justify_portal_gun.rail.place",
                    point.getX(), point.getY(), point.getZ()));
        } else {
            // This message is sent when no usable mover exists and the partner pairing is not
            // valid.
            player.sendSystemMessage(Component.translatable("gui.justify_portal_gun.rail.unpaired"));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Unlike the pedestal, no client-side check is made here.
        return laserTicker(type, ModPortals.RAIL_EMITTER_ENTITY,
                (l, p, s, blockEntity) -> RailEmitterBlockEntity.tick(l, p, s, blockEntity));
    }
}
