package net.draviria.justifylasers.loader.forge.block;

import java.util.ArrayList;
import java.util.function.Function;

import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.redstone.RedstoneSides;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A {@code size} x {@code size} block emitter spanning {@code depth} cells in
 * the facing direction.
 *
 * <p>Every cell of the footprint is a block. The part is packed as
 * {@code part = across + size * up + size * size * face}, field widths
 * {@code size} (across), {@code size} (up) and {@code ceil(depth)} (face). At
 * 1x1 / depth 1 the single part is 0 and the part property carries no
 * information.
 */
public abstract class SquareEmitterBlock extends LaserBlock {
	public static final DirectionProperty FACING = BlockStateProperties.FACING;
	/**
	 * Covers up to 27 parts, the 3 x 3 x 3 maximum the constructor allows. Smaller emitters leave
	 * the upper values unused.
	 */
	public static final IntegerProperty PART = IntegerProperty.create("part", 0, 26);

	/** Square footprint edge length in cells (1 to 3). */
	private final int size;
	/** Footprint depth in cells (above 0, at most 3). */
	private final double depth;
	/** Collision / outline envelope per facing and occupied depth slab. */
	private final VoxelShape[][] shapes;

	protected SquareEmitterBlock(BlockBehaviour.Properties settings, Function<BlockBehaviour.Properties, ? extends LaserBlock> factory, int size, double depth) {
		super(settings, factory);
		// These bounds keep parts() at 27 or fewer, so every part index fits in PART.
		if (size < 1 || size > 3 || depth <= 0 || depth > 3) {
			throw new IllegalArgumentException("Invalid emitter footprint");
		}
		this.size = size;
		this.depth = depth;

		// One shape per facing and per depth slab. For example, depth 2.5 gives 3 slabs.
		shapes = new VoxelShape[6][(int) Math.ceil(depth)];
		for (Direction facing : Direction.values()) {
			for (int slab = 0; slab < shapes[0].length; slab++) {
				// Whole slabs are 1 thick and the last takes the remainder. For depth 2.5 that is
				// 1, 1 and 0.5.
				shapes[facing.ordinal()][slab] = shape(facing, Math.min(1.0, depth - slab));
			}
		}

		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN).setValue(PART, 0));
	}

	public int size() {
		return size;
	}

	public double depth() {
		return depth;
	}

	public int parts() {
		// For example, size 3 and depth 2.5 gives 3 * 3 * 3 = 27.
		return size * size * (int) Math.ceil(depth);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
		b.add(FACING, PART);
	}

	/** The axis perpendicular to a facing that the footprint's columns run along. */
	public static Direction across(Direction facing) {
		// across and up are always positive directions. The footprint grows from the root toward
		// +X, +Y or +Z on those axes and only follows facing in depth.
		return facing.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
	}

	/** The axis perpendicular to a facing that the footprint's rows run along. */
	public static Direction up(Direction facing) {
		return facing.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
	}

	/** Position of part {@code part} for a root at {@code root} with {@code facing}. */
	public BlockPos part(BlockPos root, Direction facing, int part) {
		// Decodes the packed index. With size 3, part 14 is across 2, up 1 (14 / 3 = 4, 4 % 3 = 1)
		// and face 1 (14 / 9).
		return root.relative(across(facing), part % size)
				.relative(up(facing), (part / size) % size)
				.relative(facing, part / (size * size));
	}

	/** Root position an already-placed part belongs to. */
	public static BlockPos origin(BlockPos cell, BlockState state) {
		// The state's block must be a SquareEmitterBlock, or the cast throws.
		int size = ((SquareEmitterBlock) state.getBlock()).size();
		int part = state.getValue(PART);
		Direction facing = state.getValue(FACING);
		// Inverse of part(): subtracting the same three offsets leads back to the root.
		return cell.relative(across(facing), -(part % size))
				.relative(up(facing), -((part / size) % size))
				.relative(facing, -(part / (size * size)));
	}

	/** Back of the footprint, centered across and up, on the root's side opposite the facing. */
	public Vec3 back(BlockPos root, Direction facing) {
		// Shifts (size - 1) / 2 along across and up, which is 1 block for size 3. Then it moves
		// half a block against facing, onto the root's back face.
		return Vec3.atCenterOf(root)
				.add(Vec3.atLowerCornerOf(across(facing).getNormal()).scale((size - 1) / 2.0))
				.add(Vec3.atLowerCornerOf(up(facing).getNormal()).scale((size - 1) / 2.0))
				.subtract(Vec3.atLowerCornerOf(facing.getNormal()).scale(0.5));
	}

	/** Flat redstone input sides across the whole footprint. */
	public RedstoneSides inputs(Level w, BlockPos root, Direction facing) {
		ArrayList<BlockPos> cells = new ArrayList<>(parts());
		for (int p = 0; p < parts(); p++) {
			cells.add(part(root, facing, p));
		}
		return RedstoneSides.sample(w, cells);
	}

	/** Whether any cell of the footprint has a neighbor signal. */
	public boolean powered(Level w, BlockPos root, Direction facing) {
		for (int p = 0; p < parts(); p++) {
			if (w.hasNeighborSignal(part(root, facing, p))) {
				return true;
			}
		}
		return false;
	}

	/** Aim bounds enclosing the whole footprint. */
	public AABB bounds(BlockPos root, Direction facing) {
		// The root and the last part are opposite corners, with offsets 0 and the maximum on every
		// axis, so their union encloses every cell.
		return new AABB(root).minmax(new AABB(part(root, facing, parts() - 1)));
	}

	/**
	 * Checks that every cell of the footprint is free before placing the root;
	 * the remaining parts are placed in {@link #setPlacedBy}.
	 */
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext c) {
		Direction face = c.getClickedFace();
		Level w = c.getLevel();

		// Every cell, the root included, must pass. One failure returns null and cancels the whole
		// placement.
		for (int part = 0; part < parts(); part++) {
			BlockPos cell = part(c.getClickedPos(), face, part);
			if (w.isOutsideBuildHeight(cell) || !w.getWorldBorder().isWithinBounds(cell)
					|| !w.hasChunkAt(cell) || !w.getBlockState(cell).canBeReplaced(c)
					|| (c.getPlayer() != null && !w.mayInteract(c.getPlayer(), cell))) {
				return null;
			}

			// Tests each cell with its own part state, so the slab shape for that depth layer is
			// used.
			BlockState state = defaultBlockState().setValue(FACING, face).setValue(PART, part);
			if (!w.isUnobstructed(state, cell, CollisionContext.empty())) {
				return null;
			}
		}

		return defaultBlockState().setValue(FACING, face);
	}

	@Override
	public void setPlacedBy(Level w, BlockPos p, BlockState s, LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(w, p, s, placer, stack);

		// Only the root places the other parts, and only on the server.
		if (w.isClientSide || s.getValue(PART) != 0) {
			return;
		}

		Direction facing = s.getValue(FACING);
		for (int part = 1; part < parts(); part++) {
			w.setBlock(part(p, facing, part), s.setValue(PART, part), Block.UPDATE_ALL);
		}
	}

	@Override
	public RenderShape getRenderShape(BlockState s) {
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	public VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
		// Clamps a PART value beyond this block's parts() so the slab index stays in range.
		int slab = Math.min(shapes[0].length - 1, s.getValue(PART) / (size * size));
		return shapes[s.getValue(FACING).ordinal()][slab];
	}

	/** A full-width slab of thickness {@code depth}, flush with the side opposite the facing. */
	private static VoxelShape shape(Direction facing, double depth) {
		return switch (facing) {
			// The box sits against the side opposite the facing. Facing DOWN puts it at the top of
			// the cell.
			case DOWN -> Shapes.box(0, 1 - depth, 0, 1, 1, 1);
			case UP -> Shapes.box(0, 0, 0, 1, depth, 1);
			case NORTH -> Shapes.box(0, 0, 1 - depth, 1, 1, 1);
			case SOUTH -> Shapes.box(0, 0, 0, 1, 1, depth);
			case WEST -> Shapes.box(1 - depth, 0, 0, 1, 1, 1);
			case EAST -> Shapes.box(0, 0, 0, depth, 1, 1);
		};
	}

	/**
	 * Breaking any cell breaks the whole emitter, even from a different cell
	 * than the root. The other parts are replaced with air.
	 */
	@Override
	public void onRemove(BlockState s, Level w, BlockPos p, BlockState next, boolean moved) {
		super.onRemove(s, w, p, next, moved);

		// A change that keeps the block, such as a property update, does not break the emitter.
		if (w.isClientSide || s.getBlock() == next.getBlock()) {
			return;
		}

		BlockPos root = origin(p, s);
		// Once the root is gone, a cascade is already running. The cells it clears return here
		// instead of recursing.
		if (!p.equals(root) && !w.getBlockState(root).is(this)) {
			return;
		}

		for (int part = 0; part < parts(); part++) {
			BlockPos cell = part(root, s.getValue(FACING), part);
			if (cell.equals(p)) {
				continue;
			}

			BlockState state = w.getBlockState(cell);
			// Only cells that still match this emitter's facing and part index are cleared, so
			// other blocks and other emitters stay as they are.
			if (state.is(this) && state.getValue(FACING) == s.getValue(FACING)
					&& state.getValue(PART) == part) {
				// Breaking a non-root cell clears the root first, as part 0. The root's own
				// onRemove then clears the rest.
				w.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			}
		}
	}
}
