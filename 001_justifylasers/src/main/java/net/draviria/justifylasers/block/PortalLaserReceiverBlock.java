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
 * The placed portal-beam receiver: an invisible {@link LaserReceiverBlock} whose
 * shape follows its {@code FACING}.
 *
 * <p>Two kinds: {@link #relay false} is the catcher, {@link #relay true} the relay;
 * each has its own shape set.
 */
public final class PortalLaserReceiverBlock extends LaserReceiverBlock {

    /** The model this receiver renders. */
    public final String model;

    /** Whether this is the relay form rather than the catcher. */
    public final boolean relay;

    /**
     * Both sets are built once for the class; relay only picks one at lookup.
     */
    private static final Map<Direction, VoxelShape> CATCHER = PortalLaserGeometry.shapes(false, false);
    private static final Map<Direction, VoxelShape> RELAY = PortalLaserGeometry.shapes(false, true);

    /**
     * relay is fixed per block instance, so the catcher and the relay are separate blocks.
     */
    public PortalLaserReceiverBlock(BlockBehaviour.Properties settings, String model, boolean relay) {
        super(settings);
        this.model = model;
        this.relay = relay;
    }

    /**
     * Any of the six faces can be clicked, so FACING and both shape sets must allow all six.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face sets the facing.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    // The shape is looked up by the FACING state, from the set for this kind.
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return (relay ? RELAY : CATCHER).get(state.getValue(FACING));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision matches the outline, so the relay and the catcher also collide differently.
        return getShape(state, level, pos, context);
    }
}
