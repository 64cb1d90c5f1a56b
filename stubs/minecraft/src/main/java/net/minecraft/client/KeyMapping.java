// Stand-in for Minecraft's net.minecraft.client.KeyMapping: only the members the program calls.
package net.minecraft.client;

/** A named binding (its default key is not kept: input comes from setDown): whether it is held, and the presses not yet consumed. */
public class KeyMapping {
    private final String name;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int defaultKey) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Presses (down going true) count as clicks, to be consumed one by one. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
