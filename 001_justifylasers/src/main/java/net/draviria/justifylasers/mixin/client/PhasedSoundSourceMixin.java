/*
 * Keeps a sound channel's playback position in step with an external phase. A bound PhasedSound
 * supplies a duration and a phase in seconds. The position is forced to that phase on binding and
 * on play. On every 20th stream update while bound, it is corrected only if it has drifted
 * noticeably. seekPhase does the work and writes the clamped phase into the OpenAL source's second
 * offset.
 */
package net.draviria.justifylasers.mixin.client;

import com.mojang.blaze3d.audio.Channel;

import net.draviria.justifylasers.client.PhasedSound;
import net.draviria.justifylasers.client.PhasedSoundSource;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Channel.class)
public abstract class PhasedSoundSourceMixin implements PhasedSoundSource {
    @Shadow @Final private int source;
    /**
     * Null until bound. With no binding, every seek returns at once.
     */
    @Unique private PhasedSound justifylasers$phase;
    /**
     * Counts updateStream calls while a phase is bound, since the null check short-circuits the
     * increment. Only every 20th call checks drift.
     */
    @Unique private int justifylasers$phaseTicks;

    @Override
    public void justifylasers$bindPhase(PhasedSound sound) {
        this.justifylasers$phase = sound;
        justifylasers$seekPhase(true);
    }

    @Inject(method = "play", at = @At("HEAD"))
    private void justifylasers$startAtAnimationPhase(CallbackInfo ci) {
        justifylasers$seekPhase(true);
    }

    @Inject(method = "updateStream", at = @At("TAIL"))
    private void justifylasers$correctAnimationDrift(CallbackInfo ci) {
        if (justifylasers$phase == null || ++justifylasers$phaseTicks % 20 != 0) return;
        justifylasers$seekPhase(false);
    }

    @Unique
    private void justifylasers$seekPhase(boolean force) {
        // A source with no buffer attached reports 0 and is skipped, as is an unbound channel.
        if (justifylasers$phase == null || AL10.alGetSourcei(source, AL10.AL_BUFFER) == 0) return;

        double duration = justifylasers$phase.durationSeconds();
        double phase = justifylasers$phase.phaseSeconds();
        // A non-finite or non-positive duration, or a non-finite phase, leaves the position
        // untouched.
        if (!Double.isFinite(duration) || duration <= 0.0
                || !Double.isFinite(phase)) {
            return;
        }
        // The phase is clamped into the range 0 to duration minus 0.001. For example, a duration
        // of 2.0 and a phase of 2.5 seek to 1.999.
        phase = Math.max(0.0, Math.min(duration - 0.001, phase));

        if (!force) {
            // Drift correction applies only to a source that is currently playing. A forced seek
            // skips this check.
            if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE)
                    != AL10.AL_PLAYING) {
                return;
            }

            // Correct only perceptible drift, measured around the loop.
            double elapsed = AL10.alGetSourcef(
                    source, AL11.AL_SEC_OFFSET
            );
            double error = Math.abs(elapsed - phase);
            // For example, with a duration of 2.0, elapsed 1.95 and phase 0.05, the error is 1.9
            // but 0.1 around the loop. That is under 0.15, so no seek happens.
            if (Math.min(error, Math.abs(duration - error)) < 0.15) return;
        }

        AL10.alSourcef(source, AL11.AL_SEC_OFFSET, (float) phase);
    }
}
