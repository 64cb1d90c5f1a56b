/*
 * Snapshots and empties every registered collection or map when an instance is created, and puts
 * the saved contents back on close. Each register call adds a snapshot supplier and a plain clear
 * at matching indexes.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Empties the registered effect queues for a remote render and restores their contents on close. */
final class ViewEffects implements AutoCloseable {
	private static final List<Supplier<Runnable>> QUEUES = new ArrayList<>();
	private static final List<Runnable> CLEAR = new ArrayList<>();

	static <T> void register(Collection<T> queue) {
		CLEAR.add(queue::clear);
		QUEUES.add(() -> {
			ArrayList<T> saved = new ArrayList<>(queue);
			queue.clear();
			return () -> {
				queue.clear();
				queue.addAll(saved);
			};
		});
	}

	static <K, V> void register(Map<K, V> queue) {
		CLEAR.add(queue::clear);
		QUEUES.add(() -> {
			LinkedHashMap<K, V> saved = new LinkedHashMap<>(queue);
			queue.clear();
			return () -> {
				queue.clear();
				queue.putAll(saved);
			};
		});
	}

	private final List<Runnable> restore = QUEUES.stream().map(Supplier::get).toList();

	@Override public void close() {
		// Queues registered after this instance was built have no snapshot, so they are only
		// cleared. The restores then run newest first.
		for (int i = restore.size(); i < CLEAR.size(); i++) CLEAR.get(i).run();
		for (int i = restore.size() - 1; i >= 0; i--) restore.get(i).run();
	}
}
