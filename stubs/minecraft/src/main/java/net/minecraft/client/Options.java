// Stand-in for Minecraft's net.minecraft.client.Options: only the members the program calls.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.sounds.SoundSource;

import org.lwjgl.glfw.GLFW;

/**
 * The client's settings, at their defaults: key bindings (movement, jump, sneak, sprint, attack, use, pick,
 * inventory, swap hands, drop, hotbar slots), camera, view distance, field of view and volumes.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Q);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private final CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_1 + i);
        }
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    /**
     * Gives the render distance setting alone; Minecraft also caps it by the server's view
     * distance when one is set.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    /**
     * Always first person in this stub, unlike Minecraft, where the camera type can be switched.
     */
    public CameraType getCameraType() {
        return cameraType;
    }

    public float getSoundSourceVolume(SoundSource source) {
        // Nothing here fills the map, so every source reads 1.0, unlike Minecraft, where each
        // source's volume is its own setting.
        return volumes.getOrDefault(source, 1.0F);
    }
}
