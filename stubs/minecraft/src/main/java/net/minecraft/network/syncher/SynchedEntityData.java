// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: only the members the program calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;

/** An entity's synched values by accessor id; a change marks the data dirty and tells the entity. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Entity entity;
    private final Object[] values;
    private final Set<EntityDataAccessor<?>> dirty = new LinkedHashSet<>();

    private SynchedEntityData(Entity entity, Object[] values) {
        this.entity = entity;
        this.values = values;
    }

    /** Ids of a class follow on from those of its superclasses, as each class defines its own. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = ID_COUNTS.computeIfAbsent(owner, SynchedEntityData::inheritedCount);
        ID_COUNTS.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int inheritedCount(Class<?> type) {
        for (Class<?> parent = type.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
            Integer count = ID_COUNTS.get(parent);
            if (count != null) return count;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) values[accessor.id()];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (value.equals(values[accessor.id()])) return;
        values[accessor.id()] = accessor.serializer().copy(value);
        dirty.add(accessor);
        entity.onSyncedDataUpdated(accessor);
    }

    public boolean isDirty() { return !dirty.isEmpty(); }

    /** The values changed since the last call, or null when none did; they count as sent afterwards. */
    public List<EntityDataAccessor<?>> packDirty() {
        if (dirty.isEmpty()) return null;
        List<EntityDataAccessor<?>> changed = List.copyOf(dirty);
        dirty.clear();
        return changed;
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.putIfAbsent(accessor.id(), accessor.serializer().copy(value)) != null) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            }
            return this;
        }

        public SynchedEntityData build() {
            int size = values.keySet().stream().mapToInt(id -> id + 1).max().orElse(0);
            Object[] array = new Object[size];
            values.forEach((id, value) -> array[id] = value);
            return new SynchedEntityData(entity, array);
        }
    }
}
