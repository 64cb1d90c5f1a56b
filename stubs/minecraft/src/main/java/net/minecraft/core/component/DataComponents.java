// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only the members the program calls.
package net.minecraft.core.component;

import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.equipment.Equippable;

/** The item component kinds the program reads. */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
        builder -> builder.persistent(CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag)));
    public static final DataComponentType<CustomData> BUCKET_ENTITY_DATA = register("bucket_entity_data",
        builder -> builder.persistent(CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag)));
    /**
     * custom_name, unbreakable and equippable get no codec here, so codec() is null and
     * isTransient() is true, while Minecraft gives all three persistent codecs.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", builder -> builder);
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable", builder -> builder);
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", builder -> builder);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> setup) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
            setup.apply(DataComponentType.builder()).build());
    }
}
