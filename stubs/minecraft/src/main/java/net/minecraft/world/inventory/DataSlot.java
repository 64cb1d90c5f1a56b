// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot: only the members the program calls.
package net.minecraft.world.inventory;

/** One synced int of a menu; remembers the last value sent so changes can be detected. */
public abstract class DataSlot {
    private int prevValue;

    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override
            public int get() {
                return data.get(index);
            }

            @Override
            public void set(int value) {
                data.set(index, value);
            }
        };
    }

    public abstract int get();

    public abstract void set(int value);

    public boolean checkAndClearUpdateFlag() {
        int value = get();
        boolean changed = value != prevValue;
        prevValue = value;
        return changed;
    }
}
