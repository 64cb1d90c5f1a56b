/*
 * Maps gel cues to sound events bound at runtime and plays them. bind fills the shared EnumMap
 * that event, owns and play read, and play skips any cue with no bound sound. motion routes by
 * side: on the client, cues for the locally controlled entity go to the replaceable local
 * callback. On the server, only non-player entities are played, at volume 0.55.
 */
package net.draviria.justifylasers.loader.forge.gel;

import java.util.EnumMap;
import java.util.function.BiConsumer;

import net.draviria.justifylasers.loader.forge.portal.PortalTraversal;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Platform-bound gel sound cues. */
public final class GelAudio {
    public enum Cue { SPLAT, BOUNCE, SPEED_ENTER, SPEED_EXIT, STEP, FLOW, DROPPER_OPEN, DROPPER_CLOSE,
                      DROPPER_RELEASE, FAITH_LAUNCH }
    private static final EnumMap<Cue, SoundEvent> EVENTS = new EnumMap<>(Cue.class);
    public static void bind(Cue cue, SoundEvent sound) { EVENTS.put(cue, sound); }
    public static SoundEvent event(Cue cue) { return EVENTS.get(cue); }
    /**
     * Linear scan over the bound sounds, matching on their location.
     */
    public static boolean owns(ResourceLocation id) { return EVENTS.values().stream().anyMatch(e -> e.getLocation().equals(id)); }

    /** Client binding for motion cues of the locally controlled entity. */
    public static BiConsumer<Entity, Cue> local = (entity, cue) -> {};

    public static void motion(Entity entity, Cue cue) {
        if (entity.level().isClientSide) {
            // Client cues for other entities are dropped here, so each client only voices its own
            // entity's motion.
            if (PortalTraversal.locallyControlled.test(entity)) local.accept(entity, cue);
        } else if (!(entity instanceof Player)) {
            play(entity.level(), entity.position(), cue, 0.55F);
        }
    }

    public static void play(Level world, Vec3 position, Cue cue, float volume) {
        SoundEvent sound = event(cue);
        // Sound is emitted only on the server, with no excluded player. Pitch is 0.8–1.2 for
        // FAITH_LAUNCH and 0.95–1.05 for every other cue.
        if (sound != null && !world.isClientSide)
            world.playSound(null, position.x, position.y, position.z, sound, SoundSource.BLOCKS, volume,
                    cue == Cue.FAITH_LAUNCH ? 0.8F + world.random.nextFloat() * 0.4F : 0.95F + world.random.nextFloat() * 0.1F);
    }
    private GelAudio() {}
}
