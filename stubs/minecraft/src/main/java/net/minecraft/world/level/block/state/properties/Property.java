// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: only the members the program calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * No equals or hashCode here, so properties compare by identity. Minecraft's compare by value
 * class and name.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract List<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String text) {
        for (T value : getPossibleValues()) if (getName(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "Property{name=" + name + ", clazz=" + clazz + ", values=" + getPossibleValues() + "}";
    }
}
