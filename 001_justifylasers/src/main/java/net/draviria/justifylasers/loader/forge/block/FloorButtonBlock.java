/*
 * Implements a floor or wall button that covers a square grid of 2×2 or 3×3 block positions, each
 * holding the same state with its own PART index. Cell positions come from the origin, FACING and
 * SIZE, then pass through DeviceMount for the surface the button is mounted on; origin inverts
 * this so any part can find part 0. Part 0 alone owns the FloorButtonBlockEntity that ticks, opens
 * the screen and supplies the redstone output for every part. Placement checks all nine cells,
 * part 0 then fills in the rest, and removing any part clears its siblings. Per-cell shapes are
 * cut from precomputed whole-button shapes and cached per state.
 */
package net.draviria.justifylasers.loader.forge.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draviria.justifylasers.loader.forge.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.loader.forge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FloorButtonBlock extends LaserBlock {
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
	/**
	 * Row-major cell index: row PART / SIZE forward along FACING, column PART % SIZE toward its
	 * clockwise side; 0 is the origin.
	 */
	public static final IntegerProperty PART = IntegerProperty.create("part",0,8);
	public static final IntegerProperty VARIANT = IntegerProperty.create("variant",0,2);
	public static final IntegerProperty SIZE = IntegerProperty.create("size",2,3);
	public static final BooleanProperty PRESSED = BooleanProperty.create("pressed");
	/**
	 * Indexed [SIZE-2][VARIANT][PRESSED?1:0][cell], where cell counts by world x/z position inside
	 * the footprint, not by PART.
	 */
	private static final VoxelShape[][][][] SHAPES = shapes();
	/**
	 * Lazily filled from mountedShape; ConcurrentHashMap lets computeIfAbsent run from several
	 * threads.
	 */
	private static final Map<BlockState,VoxelShape> MOUNTED_SHAPES = new ConcurrentHashMap<>();

	public FloorButtonBlock(BlockBehaviour.Properties p) {
		super(p,FloorButtonBlock::new);
		registerDefaultState(getStateDefinition().any().setValue(FACING,Direction.NORTH).setValue(PART,0).setValue(VARIANT,0).setValue(PRESSED,false).setValue(SIZE,2).setValue(DeviceMount.MOUNT,Direction.UP));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block,BlockState> b) {
		b.add(FACING,PART,VARIANT,PRESSED,SIZE,DeviceMount.MOUNT);
	}

	public static BlockPos cell(BlockPos o, Direction f, int i) { return cell(o,f,i,2); }

	/**
	 * Example: size 3, FACING NORTH, i = 5 gives 1 block north and 2 blocks east of o.
	 */
	public static BlockPos cell(BlockPos o, Direction f, int i, int s) { return o.relative(f,i/s).relative(f.getClockWise(),i%s); }

	public static BlockPos cell(BlockPos o, BlockState s, int i) {
		// Computes the unmounted offset from ZERO, reorients it with DeviceMount.offset for the
		// state's mount, then adds it to o.
		return o.offset(DeviceMount.offset(cell(BlockPos.ZERO,s.getValue(FACING),i,s.getValue(SIZE)),DeviceMount.of(s)));
	}

	/**
	 * Subtracts this part's own offset, so every part yields the position of part 0.
	 */
	public static BlockPos origin(BlockPos p, BlockState s) { return p.subtract(cell(BlockPos.ZERO,s,s.getValue(PART))); }

	public static AABB footprint(BlockPos o, BlockState s) { return DeviceMount.box(o,footprint(BlockPos.ZERO,s.getValue(FACING),s.getValue(SIZE)),DeviceMount.of(s)); }

	public static Vec3 center(BlockPos o, BlockState s) {
		AABB b = footprint(BlockPos.ZERO,s.getValue(FACING),s.getValue(SIZE));
		// Takes the footprint's x/z midpoint at height 0 in unmounted space and maps it through
		// DeviceMount.point.
		return DeviceMount.point(o,new Vec3((b.minX+b.maxX)/2,0,(b.minZ+b.maxZ)/2),DeviceMount.of(s));
	}

	public static AABB footprint(BlockPos o, Direction f) { return footprint(o,f,2); }

	public static AABB footprint(BlockPos o, Direction f, int s) {
		// The union of the origin cell and the last cell spans the grid. For NORTH, size 2 at
		// ZERO, cell 3 is (1,0,-1), so the box runs from (0,0,-1) to (2,1,1).
		return new AABB(o).minmax(new AABB(cell(o,f,s*s-1,s)));
	}
	public static double surface(int variant, boolean pressed) {
		// Plate top height at the 2-block base size; within each variant the pressed value is
		// lower.
		return switch(variant){case 1->pressed?.317:.3625;case 2->pressed?.255:.338;default->pressed?.2195:.3362;};
	}

	public static double surface(int variant, boolean pressed, int size) {
		// Scales linearly, so a size-3 button is 1.5 times as tall.
		return surface(variant,pressed)*size/2.0;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		Level l = ctx.getLevel();
		Direction m = ctx.getClickedFace();
		Direction f = DeviceMount.facing(m,ctx.getHorizontalDirection());
		// Player placement always builds the 3×3 size; the returned state is part 0.
		BlockState state = defaultBlockState().setValue(FACING,f).setValue(SIZE,3).setValue(DeviceMount.MOUNT,m);
		for (int i = 0; i < 9; ++i) {
			BlockPos p = cell(ctx.getClickedPos(),state,i);
			BlockState placed = state.setValue(PART,i);
			// Placement is cancelled by returning null if any of the nine cells is unloaded,
			// outside the world, not replaceable, unsupported, not interactable for the player or
			// blocked by a collision.
			if (!l.hasChunkAt(p)||l.isOutsideBuildHeight(p)||!l.getWorldBorder().isWithinBounds(p)||!l.getBlockState(p).canBeReplaced(ctx)||!supported(l,p,m)||ctx.getPlayer()!=null&&!l.mayInteract(ctx.getPlayer(),p)||!l.isUnobstructed(placed,p,CollisionContext.empty()))
				return null;
		}
		return state;
	}

	public static boolean supported(LevelReader l, BlockPos p) {
		return supported(l,p,Direction.UP);
	}

	public static boolean supported(LevelReader l, BlockPos p, Direction m) {
		// The supporting block sits behind the mount direction and needs a sturdy face pointing
		// along it; for UP that is the top of the block below.
		BlockPos below = p.relative(m.getOpposite());
		return l.getBlockState(below).isFaceSturdy(l,below,m);
	}

	@Override
	public boolean canSurvive(BlockState s, LevelReader l, BlockPos p) {
		return supported(l,p,DeviceMount.of(s));
	}

	@Override
	public void setPlacedBy(Level l, BlockPos p, BlockState s, LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(l,p,s,placer,stack);
		int size = s.getValue(SIZE);
		// Only part 0 on the server fills in the grid, so the extra parts never repeat this.
		if (l.isClientSide||s.getValue(PART)!=0)
			return;
		for (int i = 1; i < size*size; ++i)
			l.setBlock(cell(p,s,i),s.setValue(PART,i),3);
	}

	@Override
	public RenderShape getRenderShape(BlockState s) { return RenderShape.ENTITYBLOCK_ANIMATED; }

	@Override
	public VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return shape(s,p); }

	private static VoxelShape shape(BlockState s, BlockPos p) {
		return MOUNTED_SHAPES.computeIfAbsent(s,FloorButtonBlock::mountedShape);
	}

	private static VoxelShape mountedShape(BlockState s) {
		int size = s.getValue(SIZE);
		// Reachable for SIZE 2 with PART 4 to 8: states the property ranges allow but that lie
		// outside a 2×2 grid.
		if (s.getValue(PART)>=size*size)
			return Shapes.empty();
		BlockPos o = cell(BlockPos.ZERO,s.getValue(FACING),s.getValue(PART),size);
		AABB b = footprint(BlockPos.ZERO,s.getValue(FACING),size);
		// ox and oz give the footprint's min corner relative to this cell, zero or negative. This
		// makes -ox the world column and -oz the row. Example: NORTH, size 2, PART 3 sits at
		// (1,0,-1) with footprint min (0,-1). That gives ox = -1, oz = 0 and shape index 1.
		double ox = b.minX-o.getX(), oz = b.minZ-o.getZ();
		return DeviceMount.shape(SHAPES[size-2][s.getValue(VARIANT)][s.getValue(PRESSED)?1:0][-(int)ox-size*(int)oz],DeviceMount.of(s));
	}

	private static VoxelShape[][][][] shapes() {
		VoxelShape[][][][] result = new VoxelShape[2][3][2][9];
		for (int s=2; s<=3; ++s) for (int v=0; v<3; ++v) for (int p=0; p<2; ++p) for (int i=0; i<s*s; ++i)
			result[s-2][v][p][i] = makeShape(v,p!=0,-(i%s),-(i/s),s/2.0);
		return result;
	}

	private static VoxelShape makeShape(int variant, boolean pressed, double x, double z, double s) {
		VoxelShape base = Shapes.box(x+.04*s,0,z+.04*s,x+1.96*s,.118*s,z+1.96*s);
		double top = surface(variant,pressed)*s;
		VoxelShape shape = Shapes.box(x+.28*s,.118*s,z+.28*s,x+1.72*s,top,z+1.72*s);
		// Variant 2 adds four rim walls up to 0.424 around the plate, given in 2-block units
		// before scaling.
		if (variant==2) {
			for (AABB rim : new AABB[]{new AABB(.28,.118,.28,.5,.424,1.72),new AABB(1.5,.118,.28,1.72,.424,1.72),new AABB(.5,.118,.28,1.5,.424,.5),new AABB(.5,.118,1.5,1.5,.424,1.72)})
				shape = Shapes.or(shape,Shapes.box(x+rim.minX*s,rim.minY*s,z+rim.minZ*s,x+rim.maxX*s,rim.maxY*s,z+rim.maxZ*s));
		}
		// Intersecting with the unit block keeps only the slice of the button inside this cell.
		return Shapes.join(Shapes.or(base,shape),Shapes.block(),BooleanOp.AND);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos p, BlockState s) { return s.getValue(PART)==0?new FloorButtonBlockEntity(p,s):null; }

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s, BlockEntityType<T> t) {
		// Clients get no ticker; on the server, laserTicker receives the expected entity type and
		// a tick that forwards to FloorButtonBlockEntity.tick.
		return l.isClientSide?null:laserTicker(t,ModPortals.FLOOR_BUTTON_ENTITY,(level,pos,state,e)->FloorButtonBlockEntity.tick(level,pos,state,(FloorButtonBlockEntity)e));
	}

	@Override
	protected InteractionResult useLaser(BlockState s, Level l, BlockPos p, Player pl, BlockHitResult hit) {
		// Any part resolves to the origin, so clicking any cell opens the same entity's screen.
		BlockPos o = origin(p,s);
		if (!l.isClientSide&&pl.getAbilities().instabuild&&pl.mayBuild()&&l.mayInteract(pl,o)&&l.getBlockEntity(o) instanceof FloorButtonBlockEntity e)
			Platform.openScreen(pl,e);
		return InteractionResult.SUCCESS;
	}

	@Override
	public boolean isSignalSource(BlockState s) { return true; }

	@Override
	public int getSignal(BlockState s, BlockGetter g, BlockPos p, Direction d) {
		// Every part reports the origin entity's output, or 0 when no such entity is there.
		return g.getBlockEntity(origin(p,s)) instanceof FloorButtonBlockEntity e?e.output():0;
	}

	@Override
	public int getDirectSignal(BlockState s, BlockGetter g, BlockPos p, Direction d) { return getSignal(s,g,p,d); }

	@Override
	public void onRemove(BlockState old, Level l, BlockPos p, BlockState next, boolean moved) {
		super.onRemove(old,l,p,next,moved);
		// Replacing a state with one of the same block, such as toggling PRESSED, keeps the grid
		// intact.
		if (l.isClientSide||old.getBlock()==next.getBlock())
			return;
		BlockPos origin = origin(p,old);
		int size = old.getValue(SIZE);
		for (int i = 0; i < size*size; ++i) {
			BlockPos o = cell(origin,old,i);
			if (o.equals(p))
				continue;
			BlockState other = l.getBlockState(o);
			// Only cells whose state fits this exact grid and slot are cleared, so a separate
			// neighbouring button is left alone.
			if (other.is(this)&&other.getValue(FACING)==old.getValue(FACING)&&DeviceMount.of(other)==DeviceMount.of(old)&&other.getValue(SIZE)==size&&other.getValue(PART)==i)
				l.setBlock(o,Blocks.AIR.defaultBlockState(),3);
		}
		l.updateNeighborsAt(p,this);
		// Also updates around the supporting block behind the mount.
		l.updateNeighborsAt(p.relative(DeviceMount.of(old).getOpposite()),this);
	}
}
