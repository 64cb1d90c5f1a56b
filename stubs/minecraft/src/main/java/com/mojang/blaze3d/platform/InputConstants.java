// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: key names and types, and which keyboard keys are held.
package com.mojang.blaze3d.platform;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys by type and code. With no native window, the keyboard keys held down are kept here, as the window system
 * would keep them: the keyboard handler sets them as keys are pressed and released.
 */
public final class InputConstants {
    private static final Set<Integer> KEYS_DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    /** Whether the keyboard key (a GLFW key code) is held down in the window. */
    public static boolean isKeyDown(Window window, int key) {
        return KEYS_DOWN.contains(key);
    }

    /** The window's key state: the keyboard key (a GLFW key code) goes down or up. */
    public static void setKeyDown(int key, boolean down) {
        if (down) KEYS_DOWN.add(key);
        else KEYS_DOWN.remove(key);
    }

    /** Parses a saved key name such as "key.keyboard.v" or "key.mouse.left"; unknown names give the unknown key. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            String prefix = "key." + type.prefix + ".";
            if (name.startsWith(prefix)) {
                String rest = name.substring(prefix.length());
                int value = switch (rest) {
                    case "left" -> 0;
                    case "right" -> 1;
                    case "middle" -> 2;
                    case "space" -> 32;
                    case "escape" -> 256;
                    case "left.shift" -> 340;
                    case "left.control" -> 341;
                    default -> rest.length() == 1 ? Character.toUpperCase(rest.charAt(0)) : parse(rest);
                };
                return new Key(type, value);
            }
        }
        return new Key(Type.KEYSYM, -1);
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public enum Type {
        KEYSYM("keyboard"),
        SCANCODE("scancode"),
        MOUSE("mouse");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }
    }
}
