/*
 * Checks and carries out the placement of a vacuum tube that spans several blocks, and later takes
 * all of it down again. The tube is one root block holding the tube block entity, plus part blocks
 * that can be shared and cover every other cell its shape touches. place checks every cell before
 * it changes anything, so a refused placement leaves the world as it was. On the server, place
 * then sets the root and registers that root with each part. remove walks the same cell map back
 * and frees a part only when no other tube still owns it.
 */
package net.draviria.justifylasers.loader.neoforge.tube;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.draviria.justifylasers.loader.neoforge.block.VacuumTubeBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Places and removes a vacuum tube together with the hidden part blocks it spans; each part tracks the tubes that own it. **/
public final class TubeAssembly {
  /**
   * Roots whose removal is in progress on this thread. remove returns at once for a root already
   * in the set, so a nested call for the same root does nothing.
   */
  private static final ThreadLocal<Set<BlockPos>> REMOVING = ThreadLocal.withInitial(HashSet::new);

  /**
   * Lets other code ask whether a position is a root that remove is currently taking down.
   */
  public static boolean removing(BlockPos pos) { return REMOVING.get().contains(pos); }
  /**
   * Runs on the server only and passes the breaking player to the part block entity; any other
   * block entity is ignored.
   */
  public static void breakPart(Level level, BlockPos pos, Player player) { if (!level.isClientSide() && level.getBlockEntity(pos) instanceof TubePartBlockEntity part) part.prepareBreak(player); }

  /**
   * Returns false without touching the world when any cell fails a check. On the client, passing
   * every check returns true but places nothing.
   */
  public static boolean place(BlockPlaceContext context, VacuumTubeBlock block, Vec3 anchor, TubeBasis basis) {
    Level world = context.getLevel(); Player player = context.getPlayer();
    TubePath mid = block.kind.path(0, 1);
    // The root is the block containing the midpoint of the path from port 0 to port 1, rotated
    // into world space around the anchor.
    BlockPos root = BlockPos.containing(anchor.add(basis.rotate(mid.point(mid.length()*0.5))));
    // offset is the anchor's position relative to the root's lower corner; TubeShapes uses it to
    // build one shape per cell, keyed by that cell's offset from the root.
    Vec3 offset = anchor.subtract(Vec3.atLowerCornerOf(root)); Map<BlockPos, VoxelShape> shapes = TubeShapes.of(block.kind, basis, offset);
    // Placements covering more than 1024 cells are refused. BlockPos.ZERO is added so the root
    // cell is checked even when no shape lands in it.
    if (shapes.size() > 1024) return false; HashSet<BlockPos> cells = new HashSet<>(shapes.keySet()); cells.add(BlockPos.ZERO);
    for (BlockPos relative : cells) {
      BlockPos pos = root.offset(relative);
      // Each cell must be inside build height, in a loaded chunk and inside the world border; when
      // a player places, it must also be a cell that player may interact with.
      if (world.isOutsideBuildHeight(pos) || !world.hasChunkAt(pos) || !world.getWorldBorder().isWithinBounds(pos) || player != null && !world.mayInteract(player, pos)) return false;
      BlockState old = world.getBlockState(pos);
      // The root must be replaceable outright and never joins an existing part.
      if (pos.equals(root)) { if (!old.canBeReplaced(context)) return false; continue; }
      if (old.is(ModPortals.TUBE_PART) && world.getBlockEntity(pos) instanceof TubePartBlockEntity part) {
        // A part holds at most 8 owners. If the new shape in this cell does not overlap the part's
        // current shape, the cell is simply shared.
        if (part.owners().size() >= 8) return false; VoxelShape next = shapes.get(relative); if (!Shapes.joinIsNotEmpty(part.shape(), next, BooleanOp.AND)) continue;
        boolean seam = false;
        // Overlap is allowed only at a seam: an existing owner has a port within 0.01 blocks of a
        // new port and facing the opposite way. Only new ports within about 2.74 blocks (7.5
        // squared) of the cell centre are compared.
        for (BlockPos owner : part.owners()) if (world.getBlockEntity(owner) instanceof VacuumTubeBlockEntity tube)
          for (TubeKind.Port port : block.kind.ports()) { Vec3 at = anchor.add(basis.rotate(port.center())); if (Vec3.atCenterOf(pos).distanceToSqr(at) > 7.5) continue;
            for (int i = 0; i < tube.kind().ports().size(); i++) if (tube.portNormal(i) == basis.rotate(port.outward()).getOpposite() && tube.port(i).distanceToSqr(at) < 1.0E-4) seam = true; }
        if (!seam) return false; continue;
      }
      if (!old.canBeReplaced(context)) return false;
    }
    // The root state records forward and up from the basis, so the block keeps its orientation.
    if (world.isClientSide()) return true; BlockState state = block.defaultBlockState().setValue(VacuumTubeBlock.FACING, basis.forward()).setValue(VacuumTubeBlock.UP, basis.up());
    // The cast relies on the root now holding a VacuumTubeBlockEntity; the anchor is stored before
    // any part is linked.
    world.setBlock(root, state, 3); VacuumTubeBlockEntity tube = (VacuumTubeBlockEntity)world.getBlockEntity(root); tube.anchor(anchor);
    // Existing parts are kept and gain this root as an owner; every other shape cell becomes a new
    // part.
    for (BlockPos relative : shapes.keySet()) { BlockPos pos = root.offset(relative); if (pos.equals(root)) continue; if (!world.getBlockState(pos).is(ModPortals.TUBE_PART)) world.setBlock(pos, ModPortals.TUBE_PART.defaultBlockState(), 3); if (world.getBlockEntity(pos) instanceof TubePartBlockEntity part) part.add(root); }
    return true;
  }

  /**
   * Runs on the server only; with drop set, one item of the tube's block is spawned at the root
   * before anything is cleared.
   */
  public static void remove(VacuumTubeBlockEntity tube, boolean drop) {
    Level level=tube.getLevel(); BlockPos root=tube.getBlockPos(); if (level==null||level.isClientSide()||!REMOVING.get().add(root)) return;
    try { if (drop) Block.popResource(level, root, new ItemStack(tube.getBlockState().getBlock()));
      // Only loaded part cells are touched. A part still owned by other tubes stays, and one left
      // with no owners becomes air.
      for (BlockPos offset : tube.shapes().keySet()) { BlockPos pos=root.offset(offset); if (!pos.equals(root)&&level.hasChunkAt(pos)&&level.getBlockEntity(pos) instanceof TubePartBlockEntity part){ part.remove(root); if (part.owners().isEmpty()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3); } }
      // The root is cleared only if it still holds this exact tube entity, so a block entity that
      // replaced it is left alone.
      TubeNetwork.remove(tube); if (level.getBlockEntity(root)==tube) level.setBlock(root, Blocks.AIR.defaultBlockState(), 3);
    } finally { REMOVING.get().remove(root); }
  }

  /**
   * Resolves either a root or a part position to its tube; any other block entity, or none, gives
   * null.
   */
  public static VacuumTubeBlockEntity controller(Level world, BlockPos at) { BlockEntity blockEntity = world.getBlockEntity(at); return blockEntity instanceof VacuumTubeBlockEntity tube ? tube : blockEntity instanceof TubePartBlockEntity part ? part.controller() : null; }
  private TubeAssembly() {}
}
