// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateHolder: one combination of property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    Map<Map<Property<?>, Comparable<?>>, S> family;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        return with(property, value);
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        int index = possible.indexOf(getValue(property));
        return with(property, possible.get((index + 1) % possible.size()));
    }

    private S with(Property<?> property, Comparable<?> value) {
        if (values.get(property).equals(value)) return self();
        Map<Property<?>, Comparable<?>> key = new HashMap<>(values);
        key.put(property, value);
        S state = family.get(key);
        if (state == null) throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + owner);
        return state;
    }

    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    @Override
    public String toString() {
        // Pairs are joined with a comma and a space, as List.toString prints them; the game joins
        // them with a bare comma.
        return owner + (values.isEmpty() ? "" : values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue()).toList().toString());
    }
}
