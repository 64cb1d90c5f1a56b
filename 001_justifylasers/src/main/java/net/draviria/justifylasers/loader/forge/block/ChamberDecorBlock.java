/*
 * Places, shapes and removes a wall decoration that spans a grid of cells. Each cell is a block
 * sharing one FACING and storing its index in PART. Placement checks the whole width-by-height
 * grid, then the root cell (PART 0) fills in the other cells. Only the root holds the block
 * entity, which ticks, opens the authoring screen and supplies monitor shapes. cell and origin
 * convert between the root and any part so every cell can reach the root, and breaking any cell
 * clears the rest of its grid.
 */
package net.draviria.justifylasers.loader.forge.block;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.forge.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.loader.forge.bridge.BridgeGeometry;
import net.draviria.justifylasers.loader.forge.chamber.ChamberDecor;
import net.draviria.justifylasers.loader.forge.chamber.MonitorGeometry;
import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.PortalAuthoringScreenHandler;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ChamberDecorBlock extends LaserBlock {
	public static final DirectionProperty FACING = BlockStateProperties.FACING;
	/**
	 * Indices 0 to 5, so a grid can hold at most six cells.
	 */
	public static final IntegerProperty PART = IntegerProperty.create("part", 0, 5);
	/**
	 * Supplies the grid width and height, and picks the shape branch in getShape.
	 */
	public final ChamberDecor kind;

	public ChamberDecorBlock(BlockBehaviour.Properties settings, ChamberDecor kind) {
		// The shape is marked dynamic because getShape for monitors reads the root block entity.
		super(settings.dynamicShape(), s -> new ChamberDecorBlock(s, kind));
		this.kind = kind;
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(PART, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(new Property[]{FACING, PART});
	}

	/**
	 * Horizontal facings turn counterclockwise, so SOUTH gives EAST and NORTH gives WEST; DOWN,
	 * which only cameras can have, falls back to EAST.
	 */
	public static Direction right(BlockState state) {
		return state.getValue(FACING).getAxis().isHorizontal()
				? state.getValue(FACING).getCounterClockWise() : Direction.EAST;
	}

	/**
	 * Geometry is modelled facing SOUTH, which keeps the identity rotation; the other facings turn
	 * it about the cell centre.
	 */
	public static Quaternionf rotation(BlockState state) {
		return switch (state.getValue(FACING)) {
			case NORTH -> new Quaternionf().rotationY((float) Math.PI);
			case EAST -> new Quaternionf().rotationY((float) Math.PI / 2);
			case WEST -> new Quaternionf().rotationY(-(float) Math.PI / 2);
			case DOWN -> new Quaternionf().rotationX((float) Math.PI / 2);
			case UP -> new Quaternionf().rotationX(-(float) Math.PI / 2);
			default -> new Quaternionf();
		};
	}

	/** Part indices run along the right side first, then upward row by row. */
	public static BlockPos cell(BlockPos root, BlockState state, int i) {
		int width = ((ChamberDecorBlock) state.getBlock()).kind.width;
		return root.relative(right(state), i % width).above(i / width);
	}

	/**
	 * Inverse of cell: Java gives (-i) % width the sign of -i, so i = 3 with width 2 moves one
	 * step against right and one row down, back to the root.
	 */
	public static BlockPos origin(BlockPos pos, BlockState state) {
		int width = ((ChamberDecorBlock) state.getBlock()).kind.width;
		int i = state.getValue(PART);
		return pos.relative(right(state), -i % width).below(i / width);
	}

	/**
	 * Lists the root first, then every other cell in PART order, for width * height entries.
	 */
	public static List<BlockPos> cells(BlockPos root, BlockState state) {
		var out = new ArrayList<BlockPos>();
		var kind = ((ChamberDecorBlock) state.getBlock()).kind;
		for (int i = 0; i < kind.width * kind.height; i++) out.add(cell(root, state, i));
		return out;
	}

	/**
	 * The last index is the top cell farthest along right, so its union with the root box covers
	 * the whole grid.
	 */
	public static AABB bounds(BlockPos root, BlockState state) {
		var kind = ((ChamberDecorBlock) state.getBlock()).kind;
		return new AABB(root).minmax(new AABB(cell(root, state, kind.width * kind.height - 1)));
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		var facing = context.getClickedFace();
		// Returning null cancels placement: nothing hangs from the ceiling, and only cameras can
		// face down.
		if (facing == Direction.UP || (facing == Direction.DOWN && kind != ChamberDecor.CAMERA)) return null;
		var state = defaultBlockState().setValue(FACING, facing);
		var level = context.getLevel();
		// The block the decoration backs onto must have a sturdy face toward it.
		var behind = context.getClickedPos().relative(facing.getOpposite());
		if (!level.getBlockState(behind).isFaceSturdy(level, behind, facing)) return null;
		// Every cell of the grid must be loaded, inside the build height and world border,
		// replaceable, and open to the placing player, or nothing is placed.
		for (var cellPos : cells(context.getClickedPos(), state))
			if (!level.hasChunkAt(cellPos) || level.isOutsideBuildHeight(cellPos)
					|| !level.getWorldBorder().isWithinBounds(cellPos)
					|| !level.getBlockState(cellPos).canBeReplaced(context)
					|| (context.getPlayer() != null && !level.mayInteract(context.getPlayer(), cellPos))) return null;
		return state;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Only the server fills the other cells, and only when the root state is placed, writing
		// each cell with its own PART index.
		if (!level.isClientSide && state.getValue(PART) == 0)
			for (int i = 1; i < kind.width * kind.height; i++)
				level.setBlock(cell(pos, state, i), state.setValue(PART, i), Block.UPDATE_ALL);
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Monitors ask the root block entity for the shape of this part; without one, a default
		// pose is used, pitched -12 for the angled kind.
		return kind.monitor()
				? level.getBlockEntity(origin(pos, state)) instanceof ChamberDecorBlockEntity blockEntity
					? blockEntity.monitorShape(state.getValue(PART))
					: monitorShape(state, 0, kind == ChamberDecor.MONITOR_ANGLED ? -12 : 0)
				: kind == ChamberDecor.CAMERA ? Shapes.box(0.10, 0.0, 0.05, 0.90, 1.0, 0.90)
				: switch (state.getValue(FACING)) {
					// Other kinds are panels against the back wall, 0.075 deep for signs and 0.95
					// for the rest.
					case NORTH -> Shapes.box(0, 0, 1 - (kind == ChamberDecor.SIGN ? 0.075 : 0.95), 1, 1, 1);
					case EAST -> Shapes.box(0, 0, 0, kind == ChamberDecor.SIGN ? 0.075 : 0.95, 1, 1);
					case WEST -> Shapes.box(1 - (kind == ChamberDecor.SIGN ? 0.075 : 0.95), 0, 0, 1, 1, 1);
					default -> Shapes.box(0, 0, 0, 1, 1, kind == ChamberDecor.SIGN ? 0.075 : 0.95);
				};
	}

	/** Clips the monitor boxes to this part's column, turns them to the facing and snaps them to a 1/64 grid. */
	public static VoxelShape monitorShape(BlockState state, int yaw, int pitch) {
		// PART values above 1 use the same clip as column 1.
		var part = Math.min(1, state.getValue(PART));
		var rotation = rotation(state);
		var right = right(state);
		var boxes = new ArrayList<AABB>();
		for (var box : MonitorGeometry.boxes(yaw, pitch)) {
			// Keeps only the slice of each box that falls in this cell's column; boxes outside it
			// are skipped.
			var minX = Math.max(part, box.minX);
			var maxX = Math.min(part + 1, box.maxX);
			if (maxX <= minX) continue;
			AABB turned = null;
			for (var x : new double[]{minX, maxX})
				for (var y : new double[]{box.minY, box.maxY})
					for (var z : new double[]{box.minZ, box.maxZ}) {
						// Each corner is rotated about the cell centre, then column 1 is shifted
						// one step back along right so it lands in this cell's own space.
						var vertex = rotation.transform(new Vector3f(
								(float) x - 0.5f, (float) y - 0.5f, (float) z - 0.5f))
								.add(0.5f - part * right.getStepX(), 0.5f, 0.5f - part * right.getStepZ());
						var point = new AABB(vertex.x, vertex.y, vertex.z, vertex.x, vertex.y, vertex.z);
						turned = turned == null ? point : turned.minmax(point);
					}
			// Snaps outward to 1/64, with a small tolerance so values already on the grid stay
			// put: a min of 0.25 stays 0.25, while a max of 0.2501 rounds up to 0.265625.
			turned = new AABB(
					Math.floor((turned.minX + 1.0E-6) * 64.0) / 64.0,
					Math.floor((turned.minY + 1.0E-6) * 64.0) / 64.0,
					Math.floor((turned.minZ + 1.0E-6) * 64.0) / 64.0,
					Math.ceil((turned.maxX - 1.0E-6) * 64.0) / 64.0,
					Math.ceil((turned.maxY - 1.0E-6) * 64.0) / 64.0,
					Math.ceil((turned.maxZ - 1.0E-6) * 64.0) / 64.0);
			boxes.add(turned);
		}
		return BridgeGeometry.union(boxes);
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Collision matches the outline, so entities collide with exactly the shape that is drawn.
		return getShape(state, level, pos, context);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Only the root cell gets a block entity; other parts reach it through origin.
		return state.getValue(PART) == 0 ? new ChamberDecorBlockEntity(pos, state) : null;
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		return laserTicker(type, ModPortals.CHAMBER_DECOR_ENTITY, ChamberDecorBlockEntity::tick);
	}

	@Override
	protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Players without permission get PASS, so the click falls through to other handling.
		if (!PortalAuthoringScreenHandler.permitted(player)) return InteractionResult.PASS;
		var root = origin(pos, state);
		// The screen opens only on the server and only for the root's block entity; both sides
		// still report SUCCESS.
		if (!level.isClientSide && level.mayInteract(player, root)
				&& level.getBlockEntity(root) instanceof ChamberDecorBlockEntity blockEntity)
			Platform.openScreen(player, blockEntity);
		return InteractionResult.SUCCESS;
	}

	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
		// A state change within the same block, such as a new PART or FACING, is not a removal, so
		// the grid is left alone.
		if (state.getBlock() == next.getBlock()) {
			super.onRemove(state, level, pos, next, moved);
			return;
		}
		var root = origin(pos, state);
		super.onRemove(state, level, pos, next, moved);
		if (level.isClientSide) return;
		// Each air write below triggers onRemove in that cell too; cells already cleared no longer
		// match and are skipped, so the cascade ends.
		for (int i = 0; i < kind.width * kind.height; i++) {
			var other = cell(root, state, i);
			var otherState = level.getBlockState(other);
			// Only blocks whose PART and FACING match this grid's layout are cleared, so a
			// neighbouring decoration that overlaps a cell position survives.
			if (!other.equals(pos) && otherState.is(this)
					&& otherState.getValue(PART) == i && otherState.getValue(FACING) == state.getValue(FACING))
				level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}
	}
}
