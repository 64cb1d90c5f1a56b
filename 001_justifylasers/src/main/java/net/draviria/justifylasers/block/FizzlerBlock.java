/*
 * Defines an invisible fizzler block whose hit box is a thin bar lying against the face it was
 * placed on, with its settings kept in a FizzlerBlockEntity. Placement picks FACING from the
 * clicked face and ACROSS from the player's facing or sneaking, which keeps ACROSS perpendicular
 * to FACING. getShape relies on that to build a box with three distinct half-sizes. Creative
 * players who may build at the spot open the entity's screen through useLaser.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.platform.Platform;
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
     * ACROSS is the direction the bar runs along. The property accepts all six directions, but
     * getStateForPlacement here only sets one perpendicular to FACING.
     */
    public static final EnumProperty<Direction> ACROSS = EnumProperty.create("across", Direction.class);
    private final boolean lethal;

    public FizzlerBlock(BlockBehaviour.Properties settings, boolean lethal) {
        // The factory captures lethal, so any block it builds carries the same flag as this one.
        super(settings, props -> new FizzlerBlock(props, lethal));
        this.lethal = lethal;
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.UP).setValue(ACROSS, Direction.EAST));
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
        Direction face = context.getClickedFace();
        // On a floor or ceiling the bar runs clockwise of the player's facing, so a player facing
        // north gives EAST. On a wall it runs vertically, unless the player sneaks; then it runs
        // horizontally along the wall.
        Direction row = face.getAxis() == Direction.Axis.Y
                ? context.getHorizontalDirection().getClockWise()
                : (context.getPlayer() != null && context.getPlayer().isShiftKeyDown()
                        ? face.getClockWise()
                        : Direction.UP);
        return defaultBlockState().setValue(FACING, face).setValue(ACROSS, row);
    }

    public static boolean matches(BlockState first, BlockState second) {
        // Compares block identity, not just class, so two distinct FizzlerBlock instances never
        // match even with equal orientation.
        return first.getBlock() == second.getBlock()
                && first.getValue(FACING) == second.getValue(FACING)
                && first.getValue(ACROSS) == second.getValue(ACROSS);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        Direction across = state.getValue(ACROSS);
        // The cross product gives the third axis, perpendicular to both; FACING UP with ACROSS
        // EAST gives (0,0,1).
        Vec3 normal = Vec3.atLowerCornerOf(across.getUnitVec3i())
                .cross(Vec3.atLowerCornerOf(facing.getUnitVec3i()));
        // The centre is pulled 0.35 against FACING, so the box touches the face the block is
        // mounted on.
        Vec3 center = new Vec3(0.5, 0.5, 0.5)
                .subtract(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(0.35));
        Vec3 extent = Vec3.atLowerCornerOf(across.getUnitVec3i()).scale(0.5)
                .add(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(0.15))
                .add(normal.scale(0.14));
        // Each axis gets one half-size: 0.5 along ACROSS, 0.15 along FACING and 0.14 along the
        // normal. abs turns a negative direction into a positive half-width. For FACING UP and
        // ACROSS EAST this gives x 0..1, y 0..0.3, z 0.36..0.64.
        extent = new Vec3(Math.abs(extent.x), Math.abs(extent.y), Math.abs(extent.z));
        return Shapes.create(new AABB(center.subtract(extent), center.add(extent)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FizzlerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player.getAbilities().instabuild && player.mayBuild()
                && level.mayInteract(player, pos) && level.getBlockEntity(pos) instanceof FizzlerBlockEntity fizzler) {
            Platform.openScreen(player, fizzler);
        }
        // SUCCESS is returned even when no screen opens, so the click is also consumed for
        // survival players and on the client.
        return InteractionResult.SUCCESS;
    }
}
