// Stand-in for Minecraft's net.minecraft.tags.FluidTags: only the members the program calls.
package net.minecraft.tags;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** Fluid tags, bound to the game's fluids as its data pack would. */
public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("water"));
    /** No lava fluid stands in, so nothing is bound to it. */
    public static final TagKey<Fluid> LAVA = TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("lava"));

    static {
        for (Fluid water : List.of(Fluids.WATER, Fluids.FLOWING_WATER)) {
            if (BuiltInRegistries.FLUID.wrapAsHolder(water) instanceof Holder.Reference<Fluid> holder) {
                holder.bindTags(List.of(WATER));
            }
        }
    }

    private FluidTags() {
    }
}
