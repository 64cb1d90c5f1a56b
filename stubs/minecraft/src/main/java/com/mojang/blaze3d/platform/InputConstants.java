// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: key names and types; no key is ever held.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        return false;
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
    }
}
