package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.geometry.DeviceMount;
import net.draviria.justifylasers.item.PortalConfiguratorItem;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A light-bridge emitter. It projects a sheet along FACING. MOUNT is the side its top faces, which
 * sets the sheet's normal; ROTATION turns the sheet about FACING in eighths of a turn; ROLLED puts
 * its width on the other side. Emitters side by side in the same pose join into one wider bridge.
 */
public final class LightBridgeBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final EnumProperty<Direction> MOUNT = DeviceMount.MOUNT;
    public static final IntegerProperty ROTATION = IntegerProperty.create("rotation", 0, 7);
    public static final BooleanProperty ROLLED = BooleanProperty.create("rolled");

    /** A quarter-block plate at the back of the cell, one per facing. */
    private static final VoxelShape[] SHAPES = new VoxelShape[6];

    static {
        for (Direction facing : Direction.values()) {
            SHAPES[facing.ordinal()] = switch (facing) {
                case UP -> Shapes.box(0, 0, 0, 1, 0.25, 1);
                case DOWN -> Shapes.box(0, 0.75, 0, 1, 1, 1);
                case NORTH -> Shapes.box(0, 0, 0.75, 1, 1, 1);
                case SOUTH -> Shapes.box(0, 0, 0, 1, 1, 0.25);
                case EAST -> Shapes.box(0, 0, 0, 0.25, 1, 1);
                case WEST -> Shapes.box(0.75, 0, 0, 1, 1, 1);
            };
        }
    }

    private final boolean corner;
    private final boolean routed;

    /**
     * @param corner whether this is the corner emitter, which never joins others
     * @param routed whether its spans continue through portals
     */
    public LightBridgeBlock(BlockBehaviour.Properties settings, boolean corner, boolean routed) {
        super(settings, s -> new LightBridgeBlock(s, corner, routed));
        this.corner = corner;
        this.routed = routed;
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.NORTH).setValue(MOUNT, Direction.UP)
                .setValue(ROTATION, 0).setValue(ROLLED, false));
    }

    public boolean corner() {
        return corner;
    }

    public boolean routed() {
        return routed;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MOUNT, ROTATION, ROLLED);
    }

    /**
     * On a wall the bridge projects out of the wall; on a floor or ceiling it projects the way the
     * player looks. Either way its top faces away from the clicked surface.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        return defaultBlockState().setValue(MOUNT, face)
                .setValue(FACING, face.getAxis().isHorizontal() ? face : context.getHorizontalDirection());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(FACING).ordinal()];
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LightBridgeBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Configurator clicks are left to the item; only permitted players get the screen, and
        // only on the block that holds the bridge's settings.
        if (player.getMainHandItem().getItem() instanceof PortalConfiguratorItem || !PortalAuthoringScreenHandler.permitted(player))
            return InteractionResult.PASS;
        if (!(level.getBlockEntity(pos) instanceof LightBridgeBlockEntity bridge) || !bridge.independent())
            return InteractionResult.PASS;
        if (!level.isClientSide() && level.mayInteract(player, pos)) Platform.openScreen(player, bridge);
        return InteractionResult.SUCCESS;
    }
}
