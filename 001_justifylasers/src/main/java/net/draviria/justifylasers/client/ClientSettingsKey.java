package net.draviria.justifylasers.client;

import net.minecraft.client.Minecraft;

/**
 * The mod's own key bindings. Their keys are stored in the client settings rather than the game's
 * options, and a press, counted once per client tick while no screen is open, queues a click.
 */
public enum ClientSettingsKey {
    /** Held to open the configurator's selection wheel. */
    CONFIGURATOR;

    private boolean down;
    private int clicks;

    /** The bound key's name, as InputConstants.getKey reads it, e.g. "key.keyboard.r". */
    public String saveString() {
        return ClientSettings.get().configuratorKey;
    }

    /** Takes one queued click; false when none is left. */
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public static void tick(Minecraft client) {
        boolean held = ConfiguratorControls.selectionHeld(client);
        if (held && !CONFIGURATOR.down && client.gui.screen() == null) CONFIGURATOR.clicks++;
        CONFIGURATOR.down = held;
    }
}
