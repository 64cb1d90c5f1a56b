/*
 * Plays a one-shot voice sound at the player's eye height while the local player holds, in either
 * hand, a portal gun whose custom name is "Potato" in any letter case. Each client tick, tick
 * clears all state when the level or player entity changes and stops the sound as soon as the gun
 * leaves the hands. While the gun is held, it starts a Voice on a fresh equip or when a randomized
 * timer runs out. The Voice follows the player on its own sound ticks and stops itself once
 * equipped turns false.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalAudio;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Plays the Potatos voice line while a portal gun named "Potato" is held. */
final class PotatosVoice {

    /**
     * Compared by identity with the client level, so a dimension change or disconnect resets
     * everything below.
     */
    private static Object world;
    private static Voice voice;
    /**
     * Whether the gun was held on the previous tick; a false-to-true change counts as a fresh
     * equip.
     */
    private static boolean held;
    /**
     * Both are player tickCount values. Example: a play at tick 1000 sets redraw 1200 and next
     * between 1700 and 2300, so re-equipping at 1150 stays silent but re-equipping at 1250 plays.
     */
    private static long next, redraw;
    private static Object owner;

    private PotatosVoice() {}

    /**
     * Returns false for a missing, dead or spectating player; checks the main hand and off hand in
     * enum order.
     */
    static boolean equipped(net.minecraft.client.Minecraft client) {
        if (client.player == null || !client.player.isAlive() || client.player.isSpectator()) return false;
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            ItemStack stack = client.player.getItemInHand(hand);
            Component name = GameVersion.customName(stack);
            if ((stack.getItem() instanceof PortalGunItem) && name != null
                    && name.getString().equalsIgnoreCase("Potato")) {
                return true;
            }
        }
        return false;
    }

    /** Keeps a Potatos voice playing while the Potato gun is in hand. */
    static void tick(net.minecraft.client.Minecraft client) {
        if (world != client.level) {
            if (voice != null) client.getSoundManager().stop(voice);
            voice = null;
            world = client.level;
            held = false;
            redraw = next = 0;
        }
        if (client.level == null || client.player == null || client.isPaused()) return;

        // A new player entity, such as after a respawn, restarts its tick count, so the timers
        // and any voice tied to the old entity are cleared.
        if (owner != client.player) {
            if (voice != null) client.getSoundManager().stop(voice);
            voice = null;
            owner = client.player;
            redraw = next = 0;
        }
        boolean now = equipped(client);
        long time = client.player.tickCount;
        if (!now) {
            if (voice != null) client.getSoundManager().stop(voice);
            voice = null;
            held = false;
            return;
        }

        // Play on a fresh equip once the redraw cooldown has passed, otherwise at randomized intervals.
        if (((!held && time >= redraw) || time >= next) && voice == null && PortalAudio.sound(PortalAudio.Cue.POTATOS) != null) {
            voice = new Voice(client);
            client.getSoundManager().play(voice);
            redraw = time + 200;
            next = time + 700 + client.level.getRandom().nextInt(601);
        }
        held = true;
        if (voice != null) {
            voice.move(client);
            // Waits more than five ticks after creation before asking isActive, giving the sound
            // manager time to start it. A finished voice is then dropped so the timers can play
            // again.
            if (time > voice.born + 5 && !client.getSoundManager().isActive(voice)) voice = null;
        }
    }

    private static final class Voice extends AbstractTickableSoundInstance {

        /**
         * Player tickCount at creation, read by the expiry check in tick.
         */
        final int born;

        Voice(net.minecraft.client.Minecraft client) {
            super(PortalAudio.sound(PortalAudio.Cue.POTATOS), SoundSource.PLAYERS, RandomSource.create());
            this.born = client.player.tickCount;
            this.volume = 0.80F;
            this.pitch = 1.0F;
            this.looping = false;
            move(client);
        }

        void move(net.minecraft.client.Minecraft client) {
            x = client.player.getX();
            y = client.player.getEyeY();
            z = client.player.getZ();
        }

        @Override
        public void tick() {
            net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
            // Runs on the sound manager's tick, so the sound ends even if the controller's tick is
            // skipped, for example while paused.
            if (!equipped(client)) stop();
            else move(client);
        }
    }
}
