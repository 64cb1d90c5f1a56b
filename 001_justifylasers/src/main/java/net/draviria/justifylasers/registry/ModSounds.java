package net.draviria.justifylasers.registry;

import net.minecraft.sounds.SoundEvent;

/**
 * Laser and light-bridge sounds. Each stays null until the addon that registers it fills it in,
 * so players of these sounds check for null.
 */
public final class ModSounds {
    public static SoundEvent LASER_START;
    public static SoundEvent LASER_IDLE;
    public static SoundEvent LASER_STOP;
    public static SoundEvent LASER_CONTACT;
    public static SoundEvent LIGHT_BRIDGE_STEP;

    private ModSounds() {
    }
}
