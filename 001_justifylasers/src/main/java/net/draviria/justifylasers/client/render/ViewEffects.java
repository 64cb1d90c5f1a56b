/*
 * Empties registered collections and maps for the span of a nested render, then puts back what
 * they held. Creating an instance snapshots and clears every registered queue in registration
 * order. close restores them in reverse order.
 */
package net.draviria.justifylasers.client.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

final class ViewEffects implements AutoCloseable {
  private static final List<Supplier<Runnable>> QUEUES = new ArrayList<>();
  private static final List<Runnable> CLEAR = new ArrayList<>();

  static <T> void register(Collection<T> queue) {
    // CLEAR and QUEUES grow together, so index i in one matches index i in the other.
    CLEAR.add(queue::clear);
    QUEUES.add(() -> {
      ArrayList<T> saved = new ArrayList<>(queue);
      queue.clear();
      // Restoring clears first, so anything added during the nested pass is dropped.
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

  /**
   * Each supplier runs once here, at construction, which snapshots and empties its queue.
   */
  private final List<Runnable> restore = ViewEffects.QUEUES.stream().map(Supplier::get).toList();

  @Override
  public void close() {
    // Queues registered after this instance was created have no snapshot, so they are only
    // cleared.
    for (int i = this.restore.size(); i < CLEAR.size(); i++) {
      CLEAR.get(i).run();
    }
    for (int i = this.restore.size() - 1; i >= 0; i--) {
      this.restore.get(i).run();
    }
  }
}
