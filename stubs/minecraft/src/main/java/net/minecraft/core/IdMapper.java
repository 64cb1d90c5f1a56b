// Stand-in for Minecraft's net.minecraft.core.IdMapper: only the members the program calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Numbers values in the order they are added. */
public class IdMapper<T> implements Iterable<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public void add(T value) {
        if (ids.putIfAbsent(value, values.size()) == null) values.add(value);
    }

    /** The value's number, or -1. */
    public int getId(T value) {
        return ids.getOrDefault(value, -1);
    }

    /** The value with the number, or null. */
    public T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<T> iterator() {
        return values.iterator();
    }
}
