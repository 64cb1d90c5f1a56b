// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: only the members the program calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.entity.Entity;

/**
 * An entity's synched values by accessor id; a change marks the data dirty and tells the entity. The server sends the
 * changed values (and, to a client that starts tracking the entity, those that differ from their defaults) to the
 * entity's copies on clients.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Entity entity;
    private final Object[] values;
    private final Object[] defaults;
    private final Set<EntityDataAccessor<?>> dirty = new LinkedHashSet<>();
    private final EntityDataAccessor<?>[] accessors;

    private SynchedEntityData(Entity entity, Object[] values, EntityDataAccessor<?>[] accessors) {
        this.entity = entity;
        this.values = values;
        this.defaults = values.clone();
        this.accessors = accessors;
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
    public List<DataValue<?>> packDirty() {
        if (dirty.isEmpty()) return null;
        List<DataValue<?>> changed = new ArrayList<>();
        for (EntityDataAccessor<?> accessor : dirty) changed.add(DataValue.create(accessor, values[accessor.id()]));
        dirty.clear();
        return changed;
    }

    /** The values that differ from the ones the entity defined, or null when none does. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> changed = new ArrayList<>();
        for (EntityDataAccessor<?> accessor : accessors) {
            if (accessor != null && !Objects.equals(values[accessor.id()], defaults[accessor.id()])) {
                changed.add(DataValue.create(accessor, values[accessor.id()]));
            }
        }
        return changed.isEmpty() ? null : changed;
    }

    /** A client's copy takes the values its server sent, and the entity is told of each. */
    public void assignValues(List<DataValue<?>> sent) {
        for (DataValue<?> value : sent) {
            values[value.id()] = value.value();
            entity.onSyncedDataUpdated(accessors[value.id()]);
        }
    }

    /** One value as sent: its id and a copy of it. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        @SuppressWarnings("unchecked")
        static <T> DataValue<T> create(EntityDataAccessor<T> accessor, Object value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy((T) value));
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> accessors = new HashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.putIfAbsent(accessor.id(), accessor.serializer().copy(value)) != null) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            }
            accessors.put(accessor.id(), accessor);
            return this;
        }

        public SynchedEntityData build() {
            int size = values.keySet().stream().mapToInt(id -> id + 1).max().orElse(0);
            Object[] array = new Object[size];
            values.forEach((id, value) -> array[id] = value);
            EntityDataAccessor<?>[] byId = new EntityDataAccessor<?>[size];
            accessors.forEach((id, accessor) -> byId[id] = accessor);
            return new SynchedEntityData(entity, array, byId);
        }
    }
}
