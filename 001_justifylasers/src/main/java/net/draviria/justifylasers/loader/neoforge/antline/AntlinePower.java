/*
 * Decides whether a live antline network receives redstone power at any endpoint or support.
 * powered puts a Probe into a thread-local. While it is set, output follows into the networks it
 * reaches, and wirePower replaces dust power with a bounded breadth-first search that loses one
 * level per wire step. A shared work budget bounds the probe, and the set of endpoints currently
 * being probed stops it from looping through a network it is already checking.
 */
package net.draviria.justifylasers.loader.neoforge.antline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.draviria.justifylasers.loader.neoforge.block.entity.AntlineBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Resolves whether an antline network receives redstone power at any of its endpoints. */
public final class AntlinePower {
  static final class Probe {
    final Level world;
    final Set<BlockPos> endpoints = new HashSet<>();
    /**
     * One budget is shared by link and wire. Each link call and each dequeued wire step uses one
     * unit.
     */
    int remaining = 2_048;
    /**
     * Set while wire reads a wire's neighbour signals, so that nested dust lookups return 0
     * instead of starting another search.
     */
    boolean skipDust;

    Probe(Level world) { this.world = world; }

    /**
     * Returns true if any endpoint of the live component sees a signal. Components with fewer than
     * two endpoints are rejected, and so are those that would push the probed total above 256.
     * Endpoints are marked only while they are being checked, so other branches can probe them
     * again later.
     */
    boolean link(AntlineBlockEntity endpoint) {
      // Bound the total work of one probe and skip networks already being probed.
      if (remaining-- <= 0) return false;
      if (endpoints.contains(endpoint.getBlockPos())) return false;
      List<AntlineBlockEntity> component = AntlineNetwork.component(endpoint, true);
      if (component.size() < 2 || endpoints.size() + component.size() > 256) return false;
      ArrayList<BlockPos> added = new ArrayList<>();
      for (AntlineBlockEntity part : component) if (endpoints.add(part.getBlockPos())) added.add(part.getBlockPos());
      boolean previous = skipDust;
      // Cleared so that dust reached through this network is traced again rather than reading as
      // 0.
      skipDust = false;
      try {
        for (AntlineBlockEntity part : component) if (input(part)) return true;
        return false;
      } finally {
        skipDust = previous;
        endpoints.removeAll(added);
      }
    }

    /**
     * Checks for a signal at the endpoint position or at its support block.
     */
    boolean input(AntlineBlockEntity endpoint) {
      return world.hasNeighborSignal(endpoint.getBlockPos()) || world.hasNeighborSignal(endpoint.face().support());
    }

    /**
     * Breadth-first search from anchor that returns the highest neighbour signal minus the step
     * count. For example, a wire two steps away that sees 15 gives 13. The search stops early once
     * it finds 15.
     */
    int wire(BlockPos anchor) {
      ArrayDeque<Step> queue = new ArrayDeque<>();
      HashSet<BlockPos> seen = new HashSet<>();
      queue.add(new Step(anchor.immutable(), 0));
      seen.add(anchor.immutable());
      int best = 0;
      while (!queue.isEmpty() && remaining-- > 0) {
        Step step = queue.removeFirst();
        BlockPos wire = step.pos();
        if (!world.hasChunkAt(wire) || !world.getBlockState(wire).is(Blocks.REDSTONE_WIRE)) continue;
        boolean previous = skipDust;
        skipDust = true;
        int direct;
        try {
          direct = world.getBestNeighborSignal(wire);
        } finally {
          skipDust = previous;
        }
        best = Math.max(best, direct - step.loss());
        // From a loss of 14, any further wire could give at most 0, so its neighbours are not
        // queued.
        if (best == 15 || step.loss() >= 14) {
          if (best == 15) return best;
          continue;
        }
        boolean overheadOpen = !world.getBlockState(wire.above()).isRedstoneConductor(world, wire.above());
        for (Direction side : Direction.Plane.HORIZONTAL) {
          BlockPos next = wire.relative(side);
          if (!world.hasChunkAt(next)) continue;
          BlockState state = world.getBlockState(next);
          if (state.is(Blocks.REDSTONE_WIRE)) {
            if (seen.add(next)) queue.addLast(new Step(next, step.loss() + 1));
          } else if (!state.isRedstoneConductor(world, next) || overheadOpen) {
            // Dust climbs onto a conductor only when nothing conductive is above it; otherwise it may step down.
            BlockPos stepped = state.isRedstoneConductor(world, next) ? next.above() : next.below();
            if (world.getBlockState(stepped).is(Blocks.REDSTONE_WIRE) && seen.add(stepped))
              queue.addLast(new Step(stepped, step.loss() + 1));
          }
        }
      }
      return best;
    }
  }

  /**
   * Saves the previous probe and puts it back afterwards, so nested calls on the same thread keep
   * the outer probe.
   */
  public static boolean powered(AntlineBlockEntity endpoint) {
    Probe probe = new Probe(endpoint.getLevel());
    Probe previous = CURRENT.get();
    CURRENT.set(probe);
    try {
      return probe.link(endpoint);
    } finally {
      if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
    }
  }

  /**
   * With no probe, or a probe for another level, the caller's direct value is used unchanged.
   */
  public static boolean output(AntlineBlockEntity endpoint, boolean direct) {
    Probe probe = CURRENT.get();
    return probe != null && probe.world == endpoint.getLevel() ? probe.link(endpoint) : direct;
  }

  /**
   * Inside a wire search, dust reads as 0, which stops the searches from nesting.
   */
  public static int wirePower(BlockGetter level, BlockPos pos, int vanilla) {
    Probe probe = CURRENT.get();
    return probe != null && probe.world == level ? probe.skipDust ? 0 : probe.wire(pos) : vanilla;
  }

  private static final ThreadLocal<Probe> CURRENT = new ThreadLocal<>();

  private AntlinePower() {}
}
