// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver: the item model bound to each item.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    private final Map<Item, ItemModel> models = new HashMap<>();

    /** Binds an item to its baked model, as loading the item definitions would. */
    public void bind(Item item, ItemModel model) {
        models.put(item, model);
    }

    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context, Level level,
            ItemOwner owner, int seed) {
        output.clear();
        output.displayContext = context;
        ItemModel model = stack.isEmpty() ? null : models.get(stack.getItem());
        if (model != null) model.update(output, stack, this, context, level instanceof ClientLevel client ? client : null,
                owner, seed);
    }
}
