// Stand-in for Minecraft's net.minecraft.client.KeyMapping: only the members the program calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * A named binding to a key or mouse button: whether it is held, and the presses not yet consumed. The keyboard and
 * mouse handlers set every binding of a key as it goes down and up, and count a click on each press.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Every binding of the key is now held or released. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : bound(key)) mapping.setDown(down);
    }

    /** Every binding of the key gets one more press to consume. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : bound(key)) mapping.clickCount++;
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        synchronized (ALL) {
            return ALL.stream().filter(mapping -> mapping.key.equals(key)).toList();
        }
    }

    public String getName() {
        return name;
    }

    public void setDown(boolean down) {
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
