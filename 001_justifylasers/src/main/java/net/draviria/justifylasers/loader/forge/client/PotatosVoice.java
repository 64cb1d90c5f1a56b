/*
 * Plays the POTATOS line at eye height, at intervals counted in the player's tickCount. It runs
 * only while the local player is alive, not spectating, and holds a Portal Gun custom-named
 * "Potato" (any case) in either hand. A line starts when the gun is taken up after redraw has
 * passed, or when the random next time arrives, and never while a previous line is still tracked.
 * All state resets when the level or player object changes. Putting the gun away stops the current
 * line at once.
 */
package net.draviria.justifylasers.loader.forge.client;

import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.portal.PortalAudio;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Plays the Potato voice now and then while a Portal Gun named "Potato" is held. */
final class PotatosVoice {
    private static Object world;
    private static Object player;
    private static Voice voice;
    /**
     * True while the gun stayed equipped on the last unpaused tick, so a fresh draw can be told
     * apart from continued holding.
     */
    private static boolean held;
    private static long next;
    private static long redraw;

    static boolean equipped(Minecraft client) {
        if (client.player == null || !client.player.isAlive() || client.player.isSpectator()) {
            return false;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = client.player.getItemInHand(hand);
            var name = GameVersion.customName(stack);
            if (stack.getItem() instanceof PortalGunItem
                    && name != null
                    && name.getString().equalsIgnoreCase("Potato")) {
                return true;
            }
        }
        return false;
    }

    static void tick(Minecraft client) {
        if (world != client.level || player != client.player) {
            if (voice != null) {
                client.getSoundManager().stop(voice);
            }
            voice = null;
            world = client.level;
            player = client.player;
            held = false;
            // Timers are player tick counts, cleared with the world or player.
            next = redraw = 0L;
        }
        if (client.level == null || client.player == null || client.isPaused()) {
            return;
        }

        var now = equipped(client);
        var time = client.player.tickCount;
        if (!now) {
            if (voice != null) {
                client.getSoundManager().stop(voice);
            }
            voice = null;
            held = false;
            return;
        }
        // Example: a line starts at tick 1000, setting redraw to 1200 and next to a value from
        // 1700 to 2300. Taking the gun up again at 1100 plays nothing, but doing so at 1250 plays
        // a line. Holding it the whole time plays the next line between 1700 and 2300.
        if (((!held && time >= redraw) || time >= next)
                && voice == null
                && PortalAudio.sound(PortalAudio.Cue.POTATOS) != null) {
            voice = new Voice(client);
            client.getSoundManager().play(voice);
            redraw = time + 10 * 20L;
            next = time + 35 * 20L + client.level.random.nextInt(30 * 20 + 1);
        }
        held = true;
        if (voice != null) {
            voice.move(client);
            // The voice is released only after more than five ticks, so a line not yet reported
            // active right after play is not treated as finished.
            if (time > voice.born + 5 && !client.getSoundManager().isActive(voice)) {
                voice = null;
            }
        }
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        final int born;

        Voice(Minecraft client) {
            super(PortalAudio.sound(PortalAudio.Cue.POTATOS), SoundSource.PLAYERS, RandomSource.create());
            born = client.player.tickCount;
            volume = 0.8F;
            pitch = 1.0F;
            looping = false;
            move(client);
        }

        void move(Minecraft client) {
            x = client.player.getX();
            y = client.player.getEyeY();
            z = client.player.getZ();
        }

        @Override
        public void tick() {
            var client = Minecraft.getInstance();
            // The sound stops itself as soon as the gun is no longer equipped, without waiting for
            // the controller.
            if (!equipped(client)) {
                stop();
            } else {
                move(client);
            }
        }
    }

    private PotatosVoice() {}
}
