/*
 * Builds a large ceiling-hung figure from up to 300 invisible parts, which fill a 5x5x12 volume
 * hanging from a root part. Each part's state holds its index and the shared facing. Outline and
 * collision shapes for every part, both models and all four rotations are built once by slicing
 * model boxes to each cell. Placing the root on a ceiling fills air cells that the model covers,
 * and only the root gets a block entity and ticker. Breaking an occupied part destroys the root,
 * and removing the root clears every matching part.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.CeilingNpcBlockEntity;
import net.draviria.justifylasers.npc.CeilingNpcGeometry;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.registry.ModPortals;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CeilingNpcBlock extends LaserBlock {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	/**
	 * PARTS equals 5*5*12. ROOT is the core index whose offset is (0, 0, 0): i=4 gives x=0, layer
	 * 0, z=0.
	 */
	public static final int PARTS = 300, ROOT = 4;
	public static final IntegerProperty PART = IntegerProperty.create("part", 0, PARTS - 1);

	public final boolean wheatley;

	private static final BlockPos[] OFFSETS = createOffsets();
	private static final VoxelShape[][][] SHAPES = new VoxelShape[2][4][PARTS];

	static {
		// kind 0 is GLADOS and kind 1 is WHEATLEY_BOSS, matching the wheatley flag in shape().
		// turn counts quarter turns.
		for (var kind = 0; kind < 2; kind++) for (var turn = 0; turn < 4; turn++) {
			var source = kind == 0 ? CeilingNpcGeometry.GLADOS : CeilingNpcGeometry.WHEATLEY_BOSS;
			var rotated = new AABB[source.length];
			for (var i = 0; i < source.length; i++) {
				var p = source[i];
				// Each geometry row is min x, y, z then max x, y, z, in block units relative to
				// the root cell.
				rotated[i] = rotate(new AABB(p[0], p[1], p[2], p[3], p[4], p[5]), turn);
			}

			for (var part = 0; part < PARTS; part++) {
				var pos = offset(part);
				var shape = Shapes.empty();
				var bounds = new AABB(pos);
				for (var cube : rotated) {
					if (cube.intersects(bounds)) {
						// The box is clipped to the part's cell and shifted into that cell's 0 to
						// 1 local space.
						shape = Shapes.or(shape, Shapes.create(cube.intersect(bounds).move(-pos.getX(), -pos.getY(), -pos.getZ())));
					}
				}
				SHAPES[kind][turn][part] = shape.optimize();
			}
		}
	}

	/**
	 * Rotates the four horizontal corners about the vertical line x=0.5, z=0.5 and returns their
	 * bounding box, keeping Y. Each step maps (px, pz) to (-pz, px). For example, corner (1, 0.5)
	 * becomes (0.5, 1) after one turn.
	 */
	private static AABB rotate(AABB box, int turn) {
		AABB result = null;
		for (var x : new double[]{box.minX, box.maxX}) for (var z : new double[]{box.minZ, box.maxZ}) {
			var px = x - .5;
			var pz = z - .5;
			for (var i = 0; i < turn; i++) {
				var next = -pz;
				pz = px;
				px = next;
			}
			// A zero-size box at one rotated corner. minmax grows the result to cover every
			// corner.
			var point = new AABB(px + .5, box.minY, pz + .5, px + .5, box.maxY, pz + .5);
			result = result == null ? point : result.minmax(point);
		}
		return result;
	}

	public CeilingNpcBlock(Properties settings, boolean wheatley) {
		// The factory passed to the parent rebuilds the block with the same wheatley flag.
		super(settings.dynamicShape(), props -> new CeilingNpcBlock(props, wheatley));
		this.wheatley = wheatley;
		registerDefaultState(stateDefinition.any().setValue(PART, ROOT).setValue(FACING, Direction.SOUTH));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, PART);
	}

	// The 3x3 core for the top 8 layers comes first, then the remaining cells of the 5x5x12 volume.
	private static BlockPos[] createOffsets() {
		var offsets = new BlockPos[PARTS];
		// The 72 core entries are 8 layers of 9. x comes from i%3, z from (i/3)%3 and the layer
		// from i/9, so i=13 gives (0, -1, 0).
		for (var i = 0; i < 72; i++) offsets[i] = new BlockPos(i % 3 - 1, -(i / 9), (i / 3) % 3 - 1);

		var index = 72;
		for (var y = 0; y < 12; y++) {
			for (var z = -2; z <= 2; z++) for (var x = -2; x <= 2; x++) {
				// Core cells already placed are skipped, so the 228 remaining cells fill the array
				// exactly to 300.
				if (y < 8 && Math.abs(x) <= 1 && Math.abs(z) <= 1) continue;
				offsets[index++] = new BlockPos(x, -y, z);
			}
		}

		return offsets;
	}

	public static BlockPos offset(int part) {
		return OFFSETS[part];
	}

	/**
	 * Subtracting the part's offset recovers the root from any part.
	 */
	public static BlockPos origin(BlockPos pos, BlockState state) {
		return pos.subtract(offset(state.getValue(PART)));
	}

	public static AABB bounds(BlockPos root) {
		// Covers x and z from -2 to +2 and the root layer down to 11 below, the same cells as the
		// offsets.
		return new AABB(root.getX() - 2, root.getY() - 11, root.getZ() - 2, root.getX() + 3, root.getY() + 1, root.getZ() + 3);
	}

	public double modelScale() {
		return wheatley ? 1.65 : 1.75;
	}

	public VoxelShape shape(BlockState state, int part) {
		// toYRot is 0, 90, 180 or 270 for SOUTH, WEST, NORTH or EAST, giving rotation index 0 to
		// 3.
		return SHAPES[wheatley ? 1 : 0][(int) state.getValue(FACING).toYRot() / 90][part];
	}

	public boolean occupies(BlockState state, int part) {
		// The root always counts as occupied even if its slice is empty, so the figure always has
		// an anchor.
		return part == ROOT || !shape(state, part).isEmpty();
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		var level = context.getLevel();
		var pos = context.getClickedPos();
		// Placement needs the underside of a block with a sturdy bottom face.
		if (context.getClickedFace() != Direction.DOWN || !level.getBlockState(pos.above()).isFaceSturdy(level, pos.above(), Direction.DOWN)) { return null; }

		var state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
		// Only the root cell is checked here. Other cells are filled later and skipped if not air.
		return !level.isOutsideBuildHeight(pos) && level.getWorldBorder().isWithinBounds(pos) && level.getBlockState(pos).canBeReplaced(context) ? state : null;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity player, ItemStack stack) {
		super.setPlacedBy(level, pos, state, player, stack);
		// Only the root spreads the other parts, and only on the server.
		if (!level.isClientSide() && state.getValue(PART) == ROOT) refreshParts(level, pos, state);
	}

	public void refreshParts(Level level, BlockPos root, BlockState state) {
		for (var part = 0; part < PARTS; part++) {
			if (part == ROOT) continue;
			var pos = root.offset(offset(part));
			// Cells in unloaded chunks, outside build height or past the border are skipped, so
			// the figure can be left with gaps.
			if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) continue;

			var old = level.getBlockState(pos);
			if (occupies(state, part)) {
				// Only air is replaced, so existing blocks stay and calling this again adds
				// nothing twice.
				if (old.isAir()) level.setBlock(pos, state.setValue(PART, part), Block.UPDATE_ALL);
			} else if (old.is(this) && old.getValue(PART) == part) {
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			}
		}
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		return InteractionResult.PASS;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shape(state, state.getValue(PART));
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return getShape(state, level, pos, context);
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		breakByPlayer(level, pos, state, player);
		return super.playerWillDestroy(level, pos, state, player);
	}

	public static void breakByPlayer(Level level, BlockPos pos, BlockState state, Player player) {
		// In creative, breaking any part destroys the root without drops. The root's removal then
		// clears the other parts.
		if (!level.isClientSide() && player.isCreative()) level.destroyBlock(origin(pos, state), false);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Only the root has a block entity. The other parts are shape-only.
		return state.getValue(PART) == ROOT ? new CeilingNpcBlockEntity(pos, state) : null;
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		return state.getValue(PART) == ROOT ? laserTicker(type, ModPortals.CEILING_NPC_ENTITY, (tickLevel, pos, tickState, entity) -> CeilingNpcBlockEntity.tick(tickLevel, pos, tickState, entity)) : null;
	}

	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
		// The same block replaced by another state: if the root turns into a non-root part, its
		// entity is dropped.
		if (state.getBlock() == newState.getBlock()) {
			if (state.getValue(PART) == ROOT && newState.getValue(PART) != ROOT) level.removeBlockEntity(pos);
			super.onRemove(state, level, pos, newState, moved);
			return;
		}

		var root = origin(pos, state);
		super.onRemove(state, level, pos, newState, moved);
		if (level.isClientSide()) return;

		if (state.getValue(PART) != ROOT) {
			// Only an occupied part destroys the root, with drops. Because the root cell is
			// already gone while the loop below clears parts, this check stops that loop from
			// breaking it again.
			if (occupies(state, state.getValue(PART)) && level.getBlockState(root).is(this)) level.destroyBlock(root, true);
			return;
		}

		// Every cell is scanned, but a cell is cleared only if it holds this block with its own
		// index, so other blocks are untouched.
		for (var part = 0; part < PARTS; part++) {
			var at = root.offset(offset(part));
			var old = level.getBlockState(at);
			if (part != ROOT && old.is(this) && old.getValue(PART) == part) level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}
	}
}
