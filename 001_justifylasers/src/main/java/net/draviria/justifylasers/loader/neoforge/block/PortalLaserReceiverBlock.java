/*
 * Places a receiver whose FACING is the clicked face and draws no block model. Both its outline
 * and its collision come from one of two per-direction shape maps, built once when the class
 * loads. The relay flag picks which map is used.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.laser.PortalLaserGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A laser receiver facing the clicked face; {@code relay} selects the relay shape instead of the catcher shape. */
public final class PortalLaserReceiverBlock extends LaserReceiverBlock {
    public final String model;
    public final boolean relay;

    public PortalLaserReceiverBlock(BlockBehaviour.Properties settings, String model, boolean relay) {
        super(settings);
        this.model = model;
        this.relay = relay;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // The clicked face points away from the block that was clicked, so the receiver faces out
        // from the surface it was placed against.
        return defaultBlockState().setValue(FACING, c.getClickedFace());
    }

    @Override
    public RenderShape getRenderShape(BlockState s) {
        return RenderShape.INVISIBLE;
    }

    /**
     * Both maps differ only in the second argument to PortalLaserGeometry.shapes and are keyed by
     * direction for lookup through FACING.
     */
    private static final Map<Direction, VoxelShape> CATCHER = PortalLaserGeometry.shapes(false, false);
    private static final Map<Direction, VoxelShape> RELAY = PortalLaserGeometry.shapes(false, true);

    @Override
    public VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        return (relay ? RELAY : CATCHER).get(s.getValue(FACING));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        // Collision reuses the outline, so entities are blocked by exactly the shape that is
        // highlighted.
        return getShape(s, w, p, c);
    }
}
