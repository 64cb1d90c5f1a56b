/*
 * Places and removes tubes that span many blocks: a root block holds the tube's block entity, and
 * a part block fills each other cell the tube's shape touches, recording the roots that own it.
 * place checks every cell before it writes anything, and on the client it stops after the checks.
 * remove detaches the root from its parts and clears parts that no tube owns any more, then
 * unregisters the tube from TubeNetwork and clears the root. controller resolves either kind of
 * block back to the root's block entity.
 */
package net.draviria.justifylasers.tube;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.draviria.justifylasers.block.VacuumTubeBlock;
import net.draviria.justifylasers.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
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

public final class TubeAssembly {
    // Roots currently being torn down on this thread, so part removal doesn't recurse into the same tube
    private static final ThreadLocal<Set<BlockPos>> REMOVING = ThreadLocal.withInitial(HashSet::new);
    /**
     * True only while remove is running for the root at pos on the current thread.
     */
    public static boolean removing(BlockPos pos) { return REMOVING.get().contains(pos); }
    /**
     * Does nothing on the client; on the server it hands the breaking player to the part block
     * entity.
     */
    public static void breakPart(Level level, BlockPos pos, Player player) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof TubePartBlockEntity part) part.prepareBreak(player);
    }
    public static boolean place(BlockPlaceContext context, VacuumTubeBlock block, Vec3 anchor, TubeBasis basis) {
        Level level = context.getLevel(); Player player = context.getPlayer();
        // The root is the block that contains the midpoint of the path from port 0 to port 1,
        // rotated into world space from the anchor.
        Vec3 center = block.kind.path(0, 1).point(block.kind.path(0, 1).length() * 0.5);
        BlockPos root = BlockPos.containing(anchor.add(basis.rotate(center)));
        // Gives the anchor relative to the root's corner, so the keys of shapes are offsets from
        // the root.
        Vec3 localAnchor = anchor.subtract(Vec3.atLowerCornerOf(root));
        Map<BlockPos, VoxelShape> shapes = TubeShapes.of(block.kind, basis, localAnchor);
        if (shapes.size() > 1024) return false;
        // The root cell is added to the set so it is checked even when the shape map lacks it.
        Set<BlockPos> cells = new HashSet<>(shapes.keySet()); cells.add(BlockPos.ZERO);
        for (BlockPos rel : cells) {
            BlockPos pos = root.offset(rel);
            // One bad cell rejects the whole placement; a null player skips only the permission
            // check.
            if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos) || (player != null && !level.mayInteract(player, pos))) return false;
            BlockState old = level.getBlockState(pos);
            // The root may never share a cell with an existing part; it needs a plain replaceable
            // block.
            if (pos.equals(root)) { if (!old.canBeReplaced(context)) return false; continue; }
            if (old.is(ModPortals.TUBE_PART) && level.getBlockEntity(pos) instanceof TubePartBlockEntity part) {
                if (part.owners().size() >= 8) return false;
                VoxelShape next = shapes.get(rel);
                // Shapes that only share a cell without intersecting can coexist without a seam
                // check.
                if (!Shapes.joinIsNotEmpty(part.shape(), next, BooleanOp.AND)) continue;
                // Overlapping an existing tube is only allowed where the two meet port to port
                boolean seam = false;
                // Ports of the new tube within sqrt(7.5), about 2.74 blocks, of this cell's centre
                // are compared with the owners' ports. A seam needs an opposite normal and a gap
                // under 0.01, and one matching pair on any owner is enough.
                for (BlockPos owner : part.owners()) if (level.getBlockEntity(owner) instanceof VacuumTubeBlockEntity tube)
                    for (TubeKind.Port port : block.kind.ports()) {
                        Vec3 at = anchor.add(basis.rotate(port.center()));
                        if (Vec3.atCenterOf(pos).distanceToSqr(at) <= 7.5)
                            for (int i = 0; i < tube.kind().ports().size(); i++)
                                if (tube.portNormal(i) == basis.rotate(port.outward()).getOpposite() && tube.port(i).distanceToSqr(at) < 1e-4) seam = true;
                    }
                if (!seam) return false;
            } else if (!old.canBeReplaced(context)) return false;
        }
        // The client reports success without changing the world.
        if (level.isClientSide()) return true;
        // Forward and up are stored in the block state so that the basis can be rebuilt from it.
        BlockState state = block.defaultBlockState()
            .setValue(VacuumTubeBlock.FACING, basis.forward()).setValue(VacuumTubeBlock.UP, basis.up());
        level.setBlock(root, state, 3);
        VacuumTubeBlockEntity tube = (VacuumTubeBlockEntity) level.getBlockEntity(root);
        tube.anchor(anchor);
        for (BlockPos rel : shapes.keySet()) {
            BlockPos pos = root.offset(rel);
            if (pos.equals(root)) continue;
            // An existing part block is kept, so it keeps its other owners, and it gains this root
            // as one more owner.
            if (!level.getBlockState(pos).is(ModPortals.TUBE_PART)) level.setBlock(pos, ModPortals.TUBE_PART.defaultBlockState(), 3);
            if (level.getBlockEntity(pos) instanceof TubePartBlockEntity part) part.add(root);
        }
        return true;
    }
    public static void remove(VacuumTubeBlockEntity tube, boolean drop) {
        Level level = tube.getLevel(); BlockPos root = tube.getBlockPos();
        // add returns false when this root is already being removed, which makes nested calls
        // return at once; the finally block below clears the mark.
        if (level == null || level.isClientSide() || !REMOVING.get().add(root)) return;
        try {
            if (drop) Block.popResource(level, root, new ItemStack(tube.getBlockState().getBlock()));
            for (BlockPos rel : tube.shapes().keySet()) {
                BlockPos pos = root.offset(rel);
                // Parts in unloaded chunks are skipped and keep this root as an owner.
                if (pos.equals(root) || !level.hasChunkAt(pos)) continue;
                // A part becomes air only when no other tube still owns it.
                if (level.getBlockEntity(pos) instanceof TubePartBlockEntity part) { part.remove(root); if (part.owners().isEmpty()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
            }
            TubeNetwork.remove(tube);
            // The root is cleared only when it still holds this same block entity.
            if (level.getBlockEntity(root) == tube) level.setBlock(root, Blocks.AIR.defaultBlockState(), 3);
        } finally { REMOVING.get().remove(root); }
    }
    /**
     * Returns null when pos holds neither a tube nor a part.
     */
    public static VacuumTubeBlockEntity controller(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof VacuumTubeBlockEntity tube ? tube : be instanceof TubePartBlockEntity part ? part.controller() : null;
    }
    private TubeAssembly() {}
}
