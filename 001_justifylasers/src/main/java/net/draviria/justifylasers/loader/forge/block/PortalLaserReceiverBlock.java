/*
 * Places a laser catcher or relay facing the clicked face. Its outline and collision come from
 * per-direction shape maps that PortalLaserGeometry builds once, and the relay flag picks which
 * map is used.
 */
package net.draviria.justifylasers.loader.forge.block;

import java.util.Map;

import net.draviria.justifylasers.loader.forge.laser.PortalLaserGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Laser catcher or relay; the relay flag selects the shape. */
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
        // FACING comes from LaserReceiverBlock; the clicked face makes the block point out of the
        // surface it was put on.
        return defaultBlockState().setValue(FACING, c.getClickedFace());
    }

    @Override
    public RenderShape getRenderShape(BlockState s) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /**
     * Both maps are built once when the class loads and are shared by every instance; only the
     * second flag differs between them.
     */
    private static final Map<Direction, VoxelShape> CATCHER =
            PortalLaserGeometry.shapes(false, false);

    private static final Map<Direction, VoxelShape> RELAY =
            PortalLaserGeometry.shapes(false, true);

    @Override
    public VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        return (relay ? RELAY : CATCHER).get(s.getValue(FACING));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        // Collision matches the outline exactly, so entities bump into the same shape that is
        // outlined.
        return getShape(s, w, p, c);
    }

}
