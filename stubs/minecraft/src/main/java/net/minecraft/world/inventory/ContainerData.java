// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData: only the members the program calls.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
