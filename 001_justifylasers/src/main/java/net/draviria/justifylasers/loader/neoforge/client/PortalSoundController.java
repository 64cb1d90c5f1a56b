/*
 * Drives portal audio each client tick: a one-shot activate cue when a portal gun is drawn or
 * moves to another slot, and looping sounds for each portal of each pair and each held entity.
 * Loop sources are limited to those within 32 blocks that have a sound, cut to the nearest 8, and
 * matched by key against the running loops, which are stopped, restarted or moved to fit. All loop
 * state is flushed when the client level changes; PotatosVoice is ticked first.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.portal.PortalAudio;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.PortalPair;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Portal loops from active pairs plus held entities. */
public final class PortalSoundController {
    private PortalSoundController() {}

    /**
     * Record keys compare by value, so the same portal or carrier maps to the same loop on every
     * tick.
     */
    private record PortalKey(UUID owner, boolean orange) {}
    private record CarryKey(UUID owner) {}
    private record Source(Object key, Vec3 position, PortalAudio.Cue cue, float volume) {}

    private static final Map<Object, Voice> LOOPS = new HashMap<>();
    private static Object world;
    /**
     * -2 means no gun drawn, -1 the off hand, otherwise the selected hotbar slot.
     */
    private static int drawnSlot = -2;

    public static void tick(Minecraft client) {
        PotatosVoice.tick(client);
        // Also runs when the level becomes null, stopping every loop before the early return
        // below.
        if (world != client.level) {
            LOOPS.values().forEach(client.getSoundManager()::stop);
            LOOPS.clear();
            drawnSlot = -2;
            world = client.level;
        }
        if (client.level == null || client.player == null) return;

        // Play the activate cue when a portal gun is drawn or moved to another slot.
        InteractionHand hand = PortalControls.hand(client);
        // Example: a gun in slot 3 switched to slot 5 gives 5, which differs from 3 and plays the
        // cue; holstering gives -2 and plays nothing.
        int slot = hand == null ? -2 : hand == InteractionHand.OFF_HAND
                ? -1 : client.player.getInventory().getSelectedSlot();
        if (slot != -2 && slot != drawnSlot && PortalAudio.sound(PortalAudio.Cue.ACTIVATE) != null)
            client.getSoundManager().play(new Voice(PortalAudio.Cue.ACTIVATE,
                    client.player.getEyePosition(), 0.7F, false));
        drawnSlot = slot;

        ArrayList<Source> sources = new ArrayList<>();
        // At zero portal volume no sources are built, so the removal step below stops every loop.
        if (ClientSettings.get().portalVolume > 0D) {
            for (PortalPair pair : PortalNetwork.pairs(client.level)) {
                if (pair.blue() != null) sources.add(new Source(new PortalKey(pair.channel(), false),
                        pair.blue().center(), PortalAudio.Cue.AMBIENT, 0.45F));
                if (pair.orange() != null) sources.add(new Source(new PortalKey(pair.channel(), true),
                        pair.orange().center(), PortalAudio.Cue.AMBIENT, 0.45F));
            }
            PortalNetwork.held(client.level).forEach((owner, entityId) -> {
                Entity entity = client.level.getEntity(entityId);
                if (entity != null) sources.add(new Source(new CarryKey(owner),
                        entity.getBoundingBox().getCenter(), PortalAudio.Cue.HOLD, 0.55F));
            });
        }

        Vec3 ear = client.player.getEyePosition();
        sources.removeIf(source -> source.position.distanceToSqr(ear) > 32.0D * 32D
                || PortalAudio.sound(source.cue) == null);
        sources.sort(Comparator.comparingDouble(source -> source.position.distanceToSqr(ear)));
        // List.sort is stable, so at equal distance portals outrank carried entities.
        if (sources.size() > 8) sources.subList(8, sources.size()).clear();

        HashSet<Object> live = new HashSet<>();
        sources.forEach(source -> live.add(source.key));
        LOOPS.entrySet().removeIf(entry -> {
            if (live.contains(entry.getKey())) return false;
            client.getSoundManager().stop(entry.getValue());
            return true;
        });

        for (Source source : sources) {
            Voice voice = LOOPS.get(source.key);
            // A loop the sound manager no longer reports as active is replaced by a fresh voice
            // under the same key.
            if (voice == null || !client.getSoundManager().isActive(voice)) {
                voice = new Voice(source.cue, source.position, source.volume, true);
                LOOPS.put(source.key, voice);
                client.getSoundManager().play(voice);
            }
            voice.move(source.position);
        }
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        Voice(PortalAudio.Cue cue, Vec3 pos, float amplitude, boolean loop) {
            super(PortalAudio.sound(cue), SoundSource.PLAYERS, RandomSource.create());
            volume = amplitude; pitch = 1F; looping = loop; delay = 0; move(pos);
        }
        void move(Vec3 pos) { x = pos.x; y = pos.y; z = pos.z; }
        /**
         * Position is set only through move, called by the controller.
         */
        @Override public void tick() { }
    }
}
