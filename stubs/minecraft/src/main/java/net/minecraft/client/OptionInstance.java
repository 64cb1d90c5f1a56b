// Stand-in for Minecraft's net.minecraft.client.OptionInstance: only the members the program calls.
package net.minecraft.client;

/** One setting's current value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
