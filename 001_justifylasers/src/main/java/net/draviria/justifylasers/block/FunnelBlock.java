/*
 * Places, shapes and removes a multi-block funnel. The funnel is a square of diameter by diameter
 * cells that all share one FACING, and each cell stores its own index in PART.
 * getStateForPlacement checks every cell before it accepts the clicked face as FACING. setPlacedBy
 * on part 0 then fills in the remaining cells, and onRemove clears the siblings when any cell is
 * replaced by another block. Only part 0 carries a FunnelBlockEntity, and origin finds that cell
 * from any part's position and state, so clicking any cell reaches the same entity.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.funnel.FunnelGeometry;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A square funnel of diameter 1 to 3, made of {@code diameter * diameter} parts.
 * Part 0 is the origin and holds the block entity.
 */
public final class FunnelBlock extends LaserBlock {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
	/**
	 * The range 0 to 8 covers the nine parts of the largest funnel, of diameter 3; smaller funnels
	 * use only the lowest indices.
	 */
	public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);

	private final int diameter;
	/**
	 * Holds one collision box per Direction, indexed by ordinal and filled in by the constructor.
	 */
	private final VoxelShape[] shapes = new VoxelShape[6];

	public FunnelBlock(BlockBehaviour.Properties settings) {
		this(settings, 2);
	}

	public FunnelBlock(BlockBehaviour.Properties settings, int diameter) {
		// Hands LaserBlock a factory that rebuilds a funnel of the same diameter from new
		// properties; the diameter check only runs after this call.
		super(settings, s -> new FunnelBlock(s, diameter));
		if (diameter < 1 || diameter > 3) throw new IllegalArgumentException("Invalid funnel diameter");
		this.diameter = diameter;
		this.registerDefaultState(this.getStateDefinition().any().setValue(FACING, Direction.UP).setValue(PART, 0));

		// Each box is a slab of thickness depth, flush against the side opposite FACING; for
		// example, facing UP gives the bottom slab from y 0 up to depth.
		double depth = FunnelGeometry.collisionDepth(diameter);
		for (Direction facing : Direction.values()) {
			shapes[facing.ordinal()] = switch (facing) {
				case DOWN -> Shapes.box(0, 1 - depth, 0, 1, 1, 1);
				case UP -> Shapes.box(0, 0, 0, 1, depth, 1);
				case NORTH -> Shapes.box(0, 0, 1 - depth, 1, 1, 1);
				case SOUTH -> Shapes.box(0, 0, 0, 1, 1, depth);
				case EAST -> Shapes.box(0, 0, 0, depth, 1, 1);
				case WEST -> Shapes.box(1 - depth, 0, 0, 1, 1, 1);
			};
		}
	}

	public int diameter() {
		return diameter;
	}

	public int parts() {
		return diameter * diameter;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, PART);
	}

	public static Direction across(Direction face) {
		return FunnelGeometry.across(face);
	}

	public static Direction up(Direction face) {
		return FunnelGeometry.up(face);
	}

	public static Direction controlFace(Direction face, boolean push) {
		return FunnelGeometry.controlFace(face, push);
	}

	public static BlockPos controlCell(BlockPos hole, Direction face, int diameter, int row, boolean push) {
		return FunnelGeometry.controlCell(hole, face, diameter, row, push);
	}

	public static BlockPos cell(BlockPos hole, Direction face, int part) {
		// Always uses diameter 2, whatever this instance's diameter is; other sizes need the
		// four-argument form or part.
		return cell(hole, face, part, 2);
	}

	public static BlockPos cell(BlockPos hole, Direction face, int part, int diameter) {
		return FunnelGeometry.cell(hole, face, part, diameter);
	}

	public BlockPos part(BlockPos hole, Direction face, int part) {
		return cell(hole, face, part, diameter);
	}

	public static BlockPos origin(BlockPos cell, BlockState state) {
		int part = state.getValue(PART);
		int size = ((FunnelBlock) state.getBlock()).diameter;
		// Undoes the row-major layout where part = row * size + column. For diameter 3 and part 5,
		// the column is 5 % 3 = 2 and the row is 5 / 3 = 1, so the origin lies two steps back
		// along across and one step back along up. The cast in the line above requires the state
		// to belong to a FunnelBlock.
		return cell.relative(across(state.getValue(FACING)), -(part % size)).relative(up(state.getValue(FACING)), -(part / size));
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		Direction facing = ctx.getClickedFace();
		Level level = ctx.getLevel();
		// Every cell must be inside the build height and world border, loaded, replaceable, open
		// to the player (this check is skipped when there is no player) and free of entities for
		// that part's own state. A single failure returns null, which refuses the placement.
		for (int i = 0; i < parts(); i++) {
			BlockPos p = part(ctx.getClickedPos(), facing, i);
			if (!level.isOutsideBuildHeight(p)
					&& level.getWorldBorder().isWithinBounds(p)
					&& level.hasChunkAt(p)
					&& level.getBlockState(p).canBeReplaced(ctx)
					&& (ctx.getPlayer() == null || level.mayInteract(ctx.getPlayer(), p))
					&& level.isUnobstructed(defaultBlockState().setValue(FACING, facing).setValue(PART, i), p, CollisionContext.empty()))
				continue;
			return null;
		}
		// The returned state is always part 0; setPlacedBy writes the other parts.
		return defaultBlockState().setValue(FACING, facing);
	}

	/** Only the main block should generate the rest of the funnels. */
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Runs on the server only, and the PART 0 guard means the cells written below, which carry
		// nonzero parts, never spawn more parts.
		if (!level.isClientSide() && state.getValue(PART) == 0)
			for (int i = 1; i < parts(); i++)
				level.setBlock(part(pos, state.getValue(FACING), i), state.setValue(PART, i), Block.UPDATE_ALL);
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		// The null check covers calls made while the superclass constructor runs, before field
		// initializers assign shapes, and falls back to a full block.
		return shapes == null ? Shapes.block() : shapes[state.getValue(FACING).ordinal()];
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return state.getValue(PART) == 0 ? new FunnelBlockEntity(pos, state) : null;
	}

	/** Open the GUI through any of the parts. */
	@Override
	protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The origin is resolved first, so clicking any part reaches the single block entity. The
		// screen opens only on the server, for a creative player allowed to build and interact
		// there, yet SUCCESS is returned on both sides whenever the entity exists.
		if (level.getBlockEntity(origin(pos, state)) instanceof FunnelBlockEntity be) {
			if (!level.isClientSide() && player.getAbilities().instabuild && player.mayBuild() && level.mayInteract(player, be.getBlockPos()))
				Platform.openScreen(player, be);
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}

	/** Breaking any part should remove the rest of the funnels. */
	@Override
	public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
		super.onRemove(state, world, pos, newState, moved);
		// Pure state changes within this block are skipped. A sibling is cleared only if it still
		// holds this block with the same facing and the expected part index, so an overlapping
		// unrelated funnel is left alone. Clearing a sibling re-enters onRemove there, and cells
		// already replaced fail this check, which ends the cascade.
		if (!world.isClientSide() && state.getBlock() != newState.getBlock()) {
			BlockPos origin = origin(pos, state);
			for (int i = 0; i < parts(); i++) {
				BlockPos part = part(origin, state.getValue(FACING), i);
				if (part.equals(pos)) continue;
				BlockState prev = world.getBlockState(part);
				if (prev.is(this) && prev.getValue(FACING) == state.getValue(FACING) && prev.getValue(PART) == i) {
					world.setBlock(part, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
				}
			}

		}
	}
}
