/*
 * Defines a one-block-long bar whose orientation is two directions: FACING, taken from the clicked
 * face, and ACROSS, the axis the bar runs along. Placement picks both from the click and the
 * player. getShape turns them into a box lying against the face behind FACING. The
 * FizzlerBlockEntity at the same position is opened as a screen for creative players. The lethal
 * flag is fixed per instance and exposed through lethal().
 */
package net.draviria.justifylasers.loader.forge.block;

import net.draviria.justifylasers.loader.forge.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.platform.Platform;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FizzlerBlock extends LaserBlock {
	public static final DirectionProperty FACING = BlockStateProperties.FACING;
	/**
	 * Axis the bar runs along; placement always picks one perpendicular to FACING.
	 */
	public static final DirectionProperty ACROSS = DirectionProperty.create("across");
	private final boolean lethal;

	public FizzlerBlock(BlockBehaviour.Properties p, boolean lethal) {
		// The factory handed to LaserBlock passes lethal on, so instances it builds keep this
		// block's flag.
		super(p, s->new FizzlerBlock(s, lethal));
		this.lethal = lethal;
		this.registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.UP).setValue(ACROSS, Direction.EAST));
	}

	public boolean lethal() { return lethal; }

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
		b.add(FACING, ACROSS);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		Direction facing = ctx.getClickedFace();
		// On a floor or ceiling the bar runs clockwise of the player's heading, e.g. heading north
		// gives EAST. On a wall it stands vertical unless a player sneaks, which turns it
		// horizontal, e.g. clicked face NORTH gives EAST.
		Direction across = facing.getAxis() == Direction.Axis.Y ? ctx.getHorizontalDirection().getClockWise()
				: ctx.getPlayer()==null||!ctx.getPlayer().isShiftKeyDown()?Direction.UP:facing.getClockWise();
		return defaultBlockState().setValue(FACING, facing).setValue(ACROSS, across);
	}

	/**
	 * Requires the identical Block instance plus equal FACING and ACROSS.
	 */
	public static boolean matches(BlockState a, BlockState b) {
		return a.getBlock()==b.getBlock()&&a.getValue(FACING)==b.getValue(FACING)&&a.getValue(ACROSS)==b.getValue(ACROSS);
	}

	@Override
	public RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

	@Override
	public VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
		Direction facing = s.getValue(FACING);
		Direction across = s.getValue(ACROSS);
		// u is across × facing, the third axis perpendicular to both, used for the bar's
		// thickness.
		Vec3 u = Vec3.atLowerCornerOf(across.getNormal()).cross(Vec3.atLowerCornerOf(facing.getNormal()));
		Vec3 center = new Vec3(.5,.5,.5).subtract(Vec3.atLowerCornerOf(facing.getNormal()).scale(.35));
		// Example: FACING UP, ACROSS EAST gives u = (0,0,1), center (0.5,0.15,0.5) and extent
		// (0.5,0.15,0.14), so the box runs from (0,0,0.36) to (1,0.3,0.64).
		Vec3 extent = Vec3.atLowerCornerOf(across.getNormal()).scale(.5).add(Vec3.atLowerCornerOf(facing.getNormal()).scale(.15)).add(u.scale(.14));
		// Negative normals give negative components; taking absolute values keeps the box's min
		// corner below its max.
		extent = new Vec3(Math.abs(extent.x),Math.abs(extent.y),Math.abs(extent.z));
		return Shapes.create(new AABB(center.subtract(extent),center.add(extent)));
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos p, BlockState s) { return new FizzlerBlockEntity(p,s); }

	@Override
	protected InteractionResult useLaser(BlockState s, Level l, BlockPos p, Player pl, BlockHitResult hit) {
		// Only a server-side, creative, build-permitted player reaches the screen, yet SUCCESS is
		// returned on both sides in every case.
		if (!l.isClientSide&&pl.getAbilities().instabuild&&pl.mayBuild()&&l.mayInteract(pl,p)&&l.getBlockEntity(p) instanceof FizzlerBlockEntity e)
			Platform.openScreen(pl,e);
		return InteractionResult.SUCCESS;
	}
}
