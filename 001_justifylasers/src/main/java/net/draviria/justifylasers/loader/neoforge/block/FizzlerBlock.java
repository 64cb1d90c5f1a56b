/*
 * Defines an invisible, thin rectangular field block that is oriented by two directions: FACING is
 * the clicked face, and ACROSS is the axis the field spans. Placement derives both directions from
 * the click and from sneaking, getShape turns them into a single box, and matches compares two
 * states on the block and both directions. Each state gets a FizzlerBlockEntity. A creative player
 * with build rights who uses the block on the server gets that entity's screen.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import net.draviria.justifylasers.loader.neoforge.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FizzlerBlock extends LaserBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * ACROSS can hold any of the six directions, but the shape math needs it perpendicular to
     * FACING. getStateForPlacement keeps that rule: it picks a horizontal direction for a vertical
     * face, and UP or a clockwise turn for a horizontal face.
     */
    public static final EnumProperty<Direction> ACROSS = EnumProperty.create("across", Direction.class);

    private final boolean lethal;

    public FizzlerBlock(Properties settings, boolean lethal) {
        // The factory handed to LaserBlock rebuilds the block with the same lethal flag.
        super(settings, properties -> new FizzlerBlock(properties, lethal));
        this.lethal = lethal;
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.UP)
            .setValue(ACROSS, Direction.EAST));
    }

    public boolean lethal() {
        return lethal;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACROSS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        var face = context.getClickedFace();
        Direction across;
        // On a floor or ceiling the field spans the player's horizontal look turned clockwise, so
        // looking north gives EAST.
        if (face.getAxis() == Direction.Axis.Y) {
            across = context.getHorizontalDirection().getClockWise();
        } else {
            // On a wall the field runs vertically unless the player sneaks, in which case it runs
            // along the wall. For example, clicked face NORTH with sneaking gives ACROSS EAST.
            var y = context.getPlayer() != null && context.getPlayer().isShiftKeyDown()
                ? face.getClockWise()
                : Direction.UP;
            across = y;
        }
        return defaultBlockState().setValue(FACING, face).setValue(ACROSS, across);
    }

    public static boolean matches(BlockState a, BlockState b) {
        return a.getBlock() == b.getBlock()
            && a.getValue(FACING) == b.getValue(FACING)
            && a.getValue(ACROSS) == b.getValue(ACROSS);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        var facing = state.getValue(FACING);
        var across = state.getValue(ACROSS);
        // The cross product gives the third axis, perpendicular to both ACROSS and FACING, which
        // sets the field's thickness.
        var alongCross = Vec3.atLowerCornerOf(across.getUnitVec3i()).cross(Vec3.atLowerCornerOf(facing.getUnitVec3i()));
        var center = new Vec3(0.5, 0.5, 0.5).subtract(
            Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(0.35)
        );
        // Worked case with FACING UP and ACROSS EAST: alongCross is (0,0,1), center is
        // (0.5,0.15,0.5) and extent is (0.5,0.15,0.14). The box is therefore x 0..1, y 0..0.3, z
        // 0.36..0.64: full width along ACROSS, pressed against the face opposite FACING.
        var extent = Vec3.atLowerCornerOf(across.getUnitVec3i()).scale(0.5)
            .add(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(0.15))
            .add(alongCross.scale(0.14));
        // Negative directions such as ACROSS WEST give negative components, and without abs the
        // min corner would end up above the max corner.
        extent = new Vec3(Math.abs(extent.x), Math.abs(extent.y), Math.abs(extent.z));
        return Shapes.create(new AABB(center.subtract(extent), center.add(extent)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FizzlerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useLaser(
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        BlockHitResult hit
    ) {
        // Every check runs on the server only. The method returns SUCCESS on both sides whether or
        // not a screen opens, so the use is always consumed.
        if (!level.isClientSide()
            && player.getAbilities().instabuild
            && player.mayBuild()
            && level.mayInteract(player, pos)
            && level.getBlockEntity(pos) instanceof FizzlerBlockEntity entity) {
            Platform.openScreen(player, entity);
        }
        return InteractionResult.SUCCESS;
    }
}
