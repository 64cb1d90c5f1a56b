/*
 * Exposes a laser amplifier stack's tier to item-model range selection so a model can switch
 * appearance by tier; the record has no fields, so its codec is a unit codec that always decodes
 * the same instance.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.serialization.MapCodec;

import net.draviria.justifylasers.item.LaserAmplifierItem;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;

public record AmplifierTierProperty() implements RangeSelectItemModelProperty {
    public static final MapCodec<AmplifierTierProperty> CODEC = MapCodec.unit(new AmplifierTierProperty());

    @Override
    public float get(ItemStack stack, ClientLevel level, ItemOwner owner, int seed) {
        // The tier is divided by ten, so tier 3 reads as 0.3 and model thresholds must be written
        // on that tenth scale.
        return LaserAmplifierItem.tier(stack) / 10f;
    }

    @Override
    public MapCodec<AmplifierTierProperty> type() {
        return CODEC;
    }
}
