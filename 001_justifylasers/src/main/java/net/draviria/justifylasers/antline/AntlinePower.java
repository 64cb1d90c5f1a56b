/*
 * Decides whether an Antline network is powered by asking the level for redstone signals at each
 * endpoint and its support. While a probe runs, the hooks output and wirePower let nested signal
 * queries re-enter. An endpoint answers by linking its own network, and redstone wire answers with
 * a bounded search or 0. powered installs a fresh per-thread Probe and restores the one it
 * replaced. The probe's shared step budget and its endpoint set stop cycles and runaway recursion.
 */
package net.draviria.justifylasers.antline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.draviria.justifylasers.block.entity.AntlineBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Reentrancy-guarded power oracle for Antline networks. */
public final class AntlinePower {
	private AntlinePower() {
	}

	private static final ThreadLocal<Probe> CURRENT = new ThreadLocal<>();

	static final class Probe {
		final Level world;
		final Set<BlockPos> endpoints = new HashSet<>();
		/**
		 * One budget shared by link calls and wire steps; once spent, link returns false and wire
		 * stops searching.
		 */
		int remaining = 2048;
		/**
		 * While true, wirePower returns 0, so the wire search's own neighbor query is not fed back
		 * by dust.
		 */
		boolean skipDust;

		Probe(Level world) {
			this.world = world;
		}

		/**
		 * Fails on a spent budget, an endpoint already on the link path, a network of fewer than 2
		 * nodes, or more than 256 tracked endpoints. Added positions are removed in finally, so
		 * only networks on the current recursion path block re-entry.
		 */
		boolean link(AntlineBlockEntity endpoint) {
			if (remaining-- <= 0 || endpoints.contains(endpoint.getBlockPos())) return false;
			List<AntlineBlockEntity> nodes = AntlineNetwork.component(endpoint, true);
			if (nodes.size() < 2 || endpoints.size() + nodes.size() > 256) return false;
			ArrayList<BlockPos> added = new ArrayList<>();
			for (AntlineBlockEntity node : nodes) if (endpoints.add(node.getBlockPos())) added.add(node.getBlockPos());
			boolean previous = skipDust;
			skipDust = false;
			try {
				// Powered if any endpoint of the network receives a signal.
				for (AntlineBlockEntity node : nodes) if (input(node)) return true;
				return false;
			} finally {
				skipDust = previous;
				endpoints.removeAll(added);
			}
		}

		boolean input(AntlineBlockEntity endpoint) {
			return world.hasNeighborSignal(endpoint.getBlockPos())
					|| world.hasNeighborSignal(endpoint.face().support());
		}

		/** Bounded vanilla redstone wire search, including level transitions. */
		int wire(BlockPos origin) {
			ArrayDeque<Step> queue = new ArrayDeque<>();
			HashSet<BlockPos> seen = new HashSet<>();
			queue.add(new Step(origin.immutable(), 0));
			seen.add(origin.immutable());
			int best = 0;
			while (!queue.isEmpty() && remaining-- > 0) {
				Step step = queue.removeFirst();
				BlockPos pos = step.pos();
				if (!world.hasChunkAt(pos) || !world.getBlockState(pos).is(Blocks.REDSTONE_WIRE)) continue;
				boolean previous = skipDust;
				skipDust = true;
				int direct;
				try {
					direct = world.getBestNeighborSignal(pos);
				} finally {
					skipDust = previous;
				}
				// Each wire step loses 1: dust three steps from a level 15 neighbor yields 12.
				best = Math.max(best, direct - step.loss());
				if (best == 15) return best;
				if (step.loss() >= 14) continue;
				// Climbing onto a solid neighbor needs a free block above this wire; a
				// non-conductor neighbor lets the search step down.
				boolean aboveFree = !world.getBlockState(pos.above()).isRedstoneConductor(world, pos.above());
				for (Direction direction : Direction.Plane.HORIZONTAL) {
					BlockPos next = pos.relative(direction);
					if (!world.hasChunkAt(next)) continue;
					BlockState state = world.getBlockState(next);
					if (state.is(Blocks.REDSTONE_WIRE)) {
						if (seen.add(next)) queue.addLast(new Step(next, step.loss() + 1));
						continue;
					}
					boolean solid = state.isRedstoneConductor(world, next);
					if (solid && !aboveFree) continue;
					BlockPos slope = solid ? next.above() : next.below();
					if (world.getBlockState(slope).is(Blocks.REDSTONE_WIRE) && seen.add(slope))
						queue.addLast(new Step(slope, step.loss() + 1));
				}
			}
			return best;
		}
	}

	public static boolean powered(AntlineBlockEntity endpoint) {
		Probe probe = new Probe(endpoint.getLevel());
		Probe previous = CURRENT.get();
		CURRENT.set(probe);
		try {
			return probe.link(endpoint);
		} finally {
			if (previous == null) CURRENT.remove();
			else CURRENT.set(previous);
		}
	}

	/**
	 * Outside a probe, or for another level, the caller's normal value is kept.
	 */
	public static boolean output(AntlineBlockEntity endpoint, boolean normal) {
		Probe probe = CURRENT.get();
		return probe != null && probe.world == endpoint.getLevel() ? probe.link(endpoint) : normal;
	}

	public static int wirePower(BlockGetter world, BlockPos pos, int normal) {
		Probe probe = CURRENT.get();
		return probe != null && probe.world == world ? probe.skipDust ? 0 : probe.wire(pos) : normal;
	}
}
