// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerInput: only the members the program calls.
package net.minecraft.world.inventory;

/** The kind of click a player makes in a menu. */
public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
