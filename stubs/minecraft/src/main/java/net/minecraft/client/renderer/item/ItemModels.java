// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModels: the item model types by id.
package net.minecraft.client.renderer.item;

import com.mojang.serialization.MapCodec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class ItemModels {
    public static final Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> ID_MAPPER = new HashMap<>();

    private ItemModels() {
    }
}
