// Stand-in for Minecraft's net.minecraft.world.item.crafting.CustomRecipe: only the members the program calls.
package net.minecraft.world.item.crafting;

public abstract class CustomRecipe {
    private final CraftingBookCategory category;

    protected CustomRecipe(CraftingBookCategory category) {
        this.category = category;
    }

    public CraftingBookCategory category() {
        return category;
    }
}
