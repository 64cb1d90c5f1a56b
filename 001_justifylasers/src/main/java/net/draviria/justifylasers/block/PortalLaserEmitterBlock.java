package net.draviria.justifylasers.block;

import java.util.Map;

import net.draviria.justifylasers.laser.PortalLaserGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The placed portal-beam emitter: an invisible {@link LaserEmitterBlock} whose
 * shape follows its {@code FACING}.
 */
public final class PortalLaserEmitterBlock extends LaserEmitterBlock {

    /** The model this emitter renders. */
    public final String model;

    /**
     * Built once and shared by every emitter. getShape returns this map's entry for the facing, so
     * it needs an entry for every facing.
     */
    private final static Map<Direction, VoxelShape> SHAPES = PortalLaserGeometry.shapes(true, false);

    public PortalLaserEmitterBlock(BlockBehaviour.Properties settings, String model) {
        super(settings);
        this.model = model;
    }

    /**
     * Any of the six faces can be clicked, so FACING and SHAPES must both allow all six.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face sets the facing.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    // The shape is looked up by the FACING state.
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision matches the outline exactly.
        return getShape(state, level, pos, context);
    }
}
