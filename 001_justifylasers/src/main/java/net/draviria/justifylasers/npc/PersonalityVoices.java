package net.draviria.justifylasers.npc;

import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.Platform;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Idle lines of the two ceiling personalities, with their lengths in ticks. */
public final class PersonalityVoices {
    private record Line(String name, int ticks) {}

    private static final Line[] GLADOS = {
            new Line("glados_idle01", 64), new Line("glados_idle02", 88), new Line("glados_idle03", 52),
            new Line("glados_idle04", 110), new Line("glados_idle05", 76), new Line("glados_idle06", 95)
    };
    private static final Line[] WHEATLEY = {
            new Line("wheatley_idle01", 58), new Line("wheatley_idle02", 72), new Line("wheatley_idle03", 90),
            new Line("wheatley_idle04", 48), new Line("wheatley_idle05", 84), new Line("wheatley_idle06", 66)
    };
    /** Lines stay silent until register has run. */
    private static final SoundEvent[] GLADOS_EVENTS = new SoundEvent[GLADOS.length], WHEATLEY_EVENTS = new SoundEvent[WHEATLEY.length];

    /** Registers one sound event per line, named after it, in the addon's namespace. */
    public static void register() {
        for (int i = 0; i < GLADOS.length; i++) GLADOS_EVENTS[i] = sound(GLADOS[i].name);
        for (int i = 0; i < WHEATLEY.length; i++) WHEATLEY_EVENTS[i] = sound(WHEATLEY[i].name);
    }

    private static SoundEvent sound(String name) {
        Identifier id = GameVersion.id("justify_portal_gun", name);
        return Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Plays a random line at the eye, never the previous one again, and returns its index. Volume
     * 2 carries the line 32 blocks, past the 24 blocks in which the NPC watches players.
     */
    public static int speak(Level world, Vec3 eye, boolean wheatley, int last) {
        int count = (wheatley ? WHEATLEY : GLADOS).length;
        boolean repeat = last >= 0 && last < count;
        int line = world.getRandom().nextInt(repeat ? count - 1 : count);
        if (repeat && line >= last) line++;
        SoundEvent event = (wheatley ? WHEATLEY_EVENTS : GLADOS_EVENTS)[line];
        if (event != null) world.playSound(null, eye.x, eye.y, eye.z, event, SoundSource.VOICE, 2.0F, 1.0F);
        return line;
    }

    /** Length of the line in ticks; 0 for an index that is no line. */
    public static int delay(boolean wheatley, int line) {
        Line[] lines = wheatley ? WHEATLEY : GLADOS;
        return line >= 0 && line < lines.length ? lines[line].ticks : 0;
    }

    private PersonalityVoices() {}
}
