/*
 * Plays a one-shot voice line at the player while a living, non-spectator player holds, in either
 * hand, a portal gun custom-named Potato in any letter case. tick resets all state when the level
 * or player object changes and stops the line as soon as the gun is no longer held. Otherwise it
 * starts a line when none is playing and either the gun was just taken up after the redraw delay,
 * or the next random time is due. All times are the player's tickCount.
 */
package net.draviria.justifylasers.client;

import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.portal.PortalAudio;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** One-shot voice for a portal gun named "Potato". */
final class PotatosVoice {
    private static Object world;
    private static Object player;
    private static PotatosVoice.Voice voice;
    private static boolean held;
    /**
     * Tick after which a new line plays even while the gun stays held.
     */
    private static long next;
    /**
     * Earliest tick at which taking the gun up again plays a line.
     */
    private static long redraw;

    static boolean equipped(Minecraft client) {
        if (client.player == null || !client.player.isAlive()
                || client.player.isSpectator()) return false;
        for (var hand : InteractionHand.values()) {
            ItemStack stack = client.player.getItemInHand(hand);
            Component name = GameVersion.customName(stack);
            if (stack.getItem() instanceof PortalGunItem
                    && name != null
                    && name.getString().equalsIgnoreCase("Potato")) return true;
        }
        return false;
    }

    static void tick(Minecraft client) {
        if (world != client.level || player != client.player) {
            if (voice != null) client.getSoundManager().stop(voice);
            voice = null;
            world = client.level;
            player = client.player;
            held = false;
            redraw = 0;
            next = 0;
        }
        if (client.level == null || client.player == null || client.isPaused()) return;
        boolean now = equipped(client);
        long time = client.player.tickCount;
        if (!now) {
            if (voice != null) client.getSoundManager().stop(voice);
            voice = null;
            held = false;
            return;
        }
        // Example: a line at tick 1000 sets redraw to 1200 and next to a tick from 1700 to 2300
        // (700 plus 0 to 600). Putting the gun away and back at tick 1100 plays nothing until
        // 1200.
        if (((!held && time >= redraw) || time >= next)
                && voice == null
                && PortalAudio.sound(PortalAudio.Cue.POTATOS) != null) {
            voice = new PotatosVoice.Voice(client);
            client.getSoundManager().play(voice);
            redraw = time + 200L;
            next = time + 700L + client.level.getRandom().nextInt(601);
        }
        held = true;
        if (voice != null) {
            voice.move(client);
            // A voice is forgotten only once it is over 5 ticks old and inactive; clearing it lets
            // the next due line start.
            if (time > voice.born + 5
                    && !client.getSoundManager().isActive(voice)) {
                voice = null;
            }
        }
    }

    private static final class Voice
            extends AbstractTickableSoundInstance {
        final int born;

        Voice(Minecraft client) {
            super(PortalAudio.sound(PortalAudio.Cue.POTATOS),
                    SoundSource.PLAYERS,
                    RandomSource.create());
            born = client.player.tickCount;
            volume = .8F;
            pitch = 1;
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
            Minecraft client = Minecraft.getInstance();
            // The voice also checks on its own sound tick and stops itself between controller
            // ticks.
            if (!PotatosVoice.equipped(client)) stop();
            else move(client);
        }
    }

    private PotatosVoice() {
    }
}
