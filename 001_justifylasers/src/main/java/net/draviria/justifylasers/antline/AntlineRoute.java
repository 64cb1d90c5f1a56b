package net.draviria.justifylasers.antline;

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

/**
 * Deterministic, bounded A* over support faces.
 *
 * <p>The heap is ordered by score, then remaining estimate, then insertion order,
 * so ties always resolve the same way.</p>
 */
public final class AntlineRoute {
	/** Hard cap on the route length in faces. */
	public static final int MAX_LENGTH = 512;
	/** Hard cap on explored faces for one route request. */
	public static final int MAX_VISITED = 16_384;
	/** Maximum straight-line distance between the endpoint faces. */
	public static final int MAX_RANGE = 128;

	/** A directional solid support plus the exposed cell used by a link. */
	public record Face(BlockPos support, Direction side) {
		public Face {
			// The position is made immutable so a mutable caller position cannot change a Face
			// used as a HashMap key.
			support = support.immutable();
		}

		public Vec3 center() {
			// This is the middle of the exposed face: the support centre moved half a block toward
			// side.
			return Vec3.atCenterOf(support).add(Vec3.atLowerCornerOf(side.getUnitVec3i()).scale(0.5));
		}

		/** The one cell the link enters for this face. */
		public BlockPos cell() {
			return support.relative(side);
		}
	}

	/** Queue entry; score is the path length plus the heuristic estimate. */
	private record Candidate(Face face, int length, double score, double remaining, long order) {
	}

	/**
	 * Find a path between two exposed faces. The first and last faces are forced;
	 * an empty list means no route within the limits.
	 */
	public static List<Face> find(Face from, Face to, Predicate<Face> exposed) {
		// Squared distances are compared: 128 * 128 = 16384.
		if (from.center().distanceToSqr(to.center()) > (double) MAX_RANGE * MAX_RANGE) return List.of();
		if (!exposed.test(from) || !exposed.test(to)) return List.of();

		PriorityQueue<Candidate> queue = new PriorityQueue<>(
				Comparator.comparingDouble(Candidate::score)
						.thenComparingDouble(Candidate::remaining)
						.thenComparingLong(Candidate::order));
		HashMap<Face, Integer> length = new HashMap<>();
		HashMap<Face, Face> previous = new HashMap<>();
		long order = 0;
		double h = heuristic(from, to);
		length.put(from, 0);
		queue.add(new Candidate(from, 0, h, h, order++));
		int visited = 0;

		while (!queue.isEmpty() && visited++ < MAX_VISITED) {
			Candidate c = queue.remove();
			// Lazy heap entry with stale path quality.
			if (c.length != length.get(c.face)) continue;
			if (c.face.equals(to)) {
				ArrayList<Face> path = new ArrayList<>();
				for (Face f = to; f != null; f = previous.get(f)) path.add(f);
				Collections.reverse(path);
				return List.copyOf(path);
			}
			// A face at length 511 is the 512th face, so no path grows past MAX_LENGTH.
			if (c.length >= MAX_LENGTH - 1) continue;

			for (Face next : neighbors(c.face)) {
				if (c.length + 1 >= length.getOrDefault(next, Integer.MAX_VALUE)) continue;
				if (!exposed.test(next)) continue;
				h = heuristic(next, to);
				// Every neighbour step moves the face centre by exactly 1 in Manhattan distance,
				// so the estimate never overstates. Paths this prune drops cannot fit under the
				// cap.
				if (c.length + 1 + h > MAX_LENGTH - 1) continue;
				previous.put(next, c.face);
				length.put(next, c.length + 1);
				queue.add(new Candidate(next, c.length + 1, c.length + 1 + h, h, order++));
			}
		}
		return List.of();
	}

	private static double heuristic(Face a, Face b) {
		Vec3 d = a.center().subtract(b.center());
		return Math.abs(d.x) + Math.abs(d.y) + Math.abs(d.z);
	}

	/**
	 * Neighbor order is fixed, so it only affects deterministic ties.
	 */
	public static List<Face> neighbors(Face f) {
		ArrayList<Face> out = new ArrayList<>(12);
		for (Direction d : Direction.values()) {
			// Directions on the side's axis are skipped. The four left each give three moves,
			// twelve in all.
			if (d.getAxis() == f.side.getAxis()) continue;
			out.add(new Face(f.support.relative(d), f.side));
			// 90-degree turns keep all transitions orthogonal, including concave/convex corners.
			out.add(new Face(f.support, d));
			// This move wraps around the outer edge of the support onto the adjacent block's face.
			out.add(new Face(f.support.relative(d).relative(f.side), d.getOpposite()));
		}
		return out;
	}

	private AntlineRoute() {
	}
}
