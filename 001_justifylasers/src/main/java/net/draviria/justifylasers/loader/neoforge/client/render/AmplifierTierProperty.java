/*
 * Supplies a laser amplifier's tier as a float for range-select item models, and the fieldless
 * record serializes through a unit codec.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.serialization.MapCodec;

import net.draviria.justifylasers.loader.neoforge.item.LaserAmplifierItem;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;

public record AmplifierTierProperty() implements RangeSelectItemModelProperty {
    public static final MapCodec<AmplifierTierProperty> CODEC = MapCodec.unit(new AmplifierTierProperty());

    public float get(ItemStack stack, ClientLevel level, ItemOwner owner, int seed) {
        // Divided by ten, so tier 3 reads as 0.3, and model thresholds must use that scale.
        return LaserAmplifierItem.tier(stack) / 10f;
    }

    public MapCodec<AmplifierTierProperty> type() {
        return CODEC;
    }
}
