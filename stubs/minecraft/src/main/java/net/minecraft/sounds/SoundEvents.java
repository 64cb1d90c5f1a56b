// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only the members the program calls.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent NETHERITE_BLOCK_HIT = register("block.netherite_block.hit");
    public static final SoundEvent NETHERITE_BLOCK_FALL = register("block.netherite_block.fall");
    public static final SoundEvent METAL_PLACE = register("block.metal.place");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
