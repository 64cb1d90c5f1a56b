package net.draviria.justifylasers.gel;

import java.util.EnumMap;
import java.util.function.BiConsumer;

import net.draviria.justifylasers.portal.PortalTraversal;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Sound cues for gel interactions, bound to sound events at registration. */
public final class GelAudio {
    public enum Cue { SPLAT, BOUNCE, SPEED_ENTER, SPEED_EXIT, STEP, FLOW, DROPPER_OPEN,
            DROPPER_CLOSE, DROPPER_RELEASE, FAITH_LAUNCH }

    /**
     * Filled by `bind`. An unbound cue returns null, and `play` then does nothing.
     */
    private static final EnumMap<Cue, SoundEvent> EVENTS = new EnumMap<>(Cue.class);

    public static void bind(Cue cue, SoundEvent event) { EVENTS.put(cue, event); }
    public static SoundEvent event(Cue cue) { return EVENTS.get(cue); }
    public static boolean owns(Identifier id) { return EVENTS.values().stream().anyMatch(event -> event.location().equals(id)); }

    /** Client hook that plays cues for the locally controlled entity; does nothing by default. */
    public static BiConsumer<Entity, Cue> local = (entity, cue) -> {};

    /**
     * On the client, plays the cue through {@link #local} for the locally controlled entity;
     * on the server, plays it for non-player entities.
     */
    public static void motion(Entity entity, Cue cue) {
        if (entity.level().isClientSide()) {
            if (PortalTraversal.locallyControlled.test(entity)) local.accept(entity, cue);
        } else if (!(entity instanceof Player)) {
            play(entity.level(), entity.position(), cue, 0.55F);
        }
    }

    public static void play(Level level, Vec3 point, Cue cue, float volume) {
        SoundEvent event = event(cue);
        // Sound is played only from the server side; calls on the client return here.
        if (event == null || level.isClientSide()) return;
        level.playSound(null, point.x, point.y, point.z, event, SoundSource.BLOCKS, volume,
                cue == Cue.FAITH_LAUNCH ? 0.8F + level.getRandom().nextFloat() * 0.4F
                        : 0.95F + level.getRandom().nextFloat() * 0.1F);
    }

    private GelAudio() {}
}
