package net.draviria.justifylasers.loader.neoforge.antline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Finds a route over exposed sides of sturdy supports. */
public final class AntlineRoute {
  /** One side of a support block that a route can run along. */
  public record Face(BlockPos support, Direction side) {
    /**
     * An immutable copy keeps a mutable position from changing a map key later.
     */
    public Face { support = support.immutable(); }
    /**
     * A point on the face, half a block from the support's centre toward side.
     */
    public Vec3 center() { return Vec3.atCenterOf(support).add(Vec3.atLowerCornerOf(side.getUnitVec3i()).scale(0.5)); }
    public BlockPos cell() { return support.relative(side); }
  }

  public static final int MAX_LENGTH = 512;
  /** Bounds the number of candidates one search expands. */
  public static final int MAX_VISITED = 16_384;
  public static final int MAX_RANGE = 128;

  public static List<Face> find(Face start, Face goal, Predicate<Face> exposed) {
    // Compares squared distances, so the range is 128 blocks between face centres.
    if (start.center().distanceToSqr(goal.center()) > MAX_RANGE * (double) MAX_RANGE
        || !exposed.test(start) || !exposed.test(goal)) return List.of();
    // A* over faces, ordered by estimated total length, then remaining distance, then insertion order.
    PriorityQueue<Candidate> queue = new PriorityQueue<>(Comparator.comparingDouble(Candidate::score)
        .thenComparingDouble(Candidate::remaining).thenComparingLong(Candidate::order));
    // Shortest known length per face; queue entries that no longer match it are skipped as stale.
    HashMap<Face, Integer> best = new HashMap<>();
    HashMap<Face, Face> parent = new HashMap<>();
    long order = 0;
    double remaining = heuristic(start, goal);
    best.put(start, 0);
    queue.add(new Candidate(start, 0, remaining, remaining, order++));
    // Stale polls also count toward MAX_VISITED.
    for (int visited = 0; !queue.isEmpty() && visited++ < MAX_VISITED;) {
      Candidate current = queue.remove();
      if (current.length != best.get(current.face)) continue;
      if (current.face.equals(goal)) {
        ArrayList<Face> path = new ArrayList<>();
        // The start never gets a parent because its best length 0 can't be beaten, so the walk
        // ends there.
        for (Face cursor = goal; cursor != null; cursor = parent.get(cursor)) path.add(cursor);
        Collections.reverse(path);
        return List.copyOf(path);
      }
      // Caps paths at MAX_LENGTH faces including the start.
      if (current.length >= MAX_LENGTH - 1) continue;
      for (Face candidate : neighbors(current.face)) {
        int nextLength = current.length + 1;
        if (nextLength >= best.getOrDefault(candidate, Integer.MAX_VALUE) || !exposed.test(candidate)) continue;
        double estimate = heuristic(candidate, goal);
        // Drop faces whose estimated total length exceeds the route limit.
        if (nextLength + estimate > MAX_LENGTH - 1) continue;
        parent.put(candidate, current.face);
        best.put(candidate, nextLength);
        queue.add(new Candidate(candidate, nextLength, nextLength + estimate, estimate, order++));
      }
    }
    return List.of();
  }

  /**
   * Manhattan distance between face centres. A slide moves the centre 1, and either turn moves it
   * 0.5 on two axes, so each step changes it by at most 1.
   */
  private static double heuristic(Face from, Face goal) {
    Vec3 delta = from.center().subtract(goal.center());
    return Math.abs(delta.x) + Math.abs(delta.y) + Math.abs(delta.z);
  }

  private record Candidate(Face face, int length, double score, double remaining, long order) {}

  /** Faces reachable in one step: slides along the wall, inner turns and outer corners. */
  public static List<Face> neighbors(Face f) {
    // Four directions off the face's axis times three moves gives 12 candidates.
    ArrayList<Face> result = new ArrayList<>(12);
    for (Direction d : Direction.values()) {
      if (d.getAxis() == f.side.getAxis()) continue;
      result.add(new Face(f.support.relative(d), f.side)); // slide on the same wall
      result.add(new Face(f.support, d));                 // turn onto an orthogonal wall
      result.add(new Face(f.support.relative(d).relative(f.side), d.getOpposite())); // corner turn
    }
    return result;
  }

  private AntlineRoute() {}
}
