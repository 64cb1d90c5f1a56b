/*
 * Keeps an OpenAL channel's playback offset in step with a bound PhasedSound. Binding and each
 * play() seek to the phase unconditionally. Each updateStream() call counts a tick, and every
 * twentieth tick checks for drift. It seeks only if the source is playing and is at least 0.15
 * seconds off, measured the short way around the loop.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import com.mojang.blaze3d.audio.Channel;

import net.draviria.justifylasers.loader.forge.client.PhasedSound;
import net.draviria.justifylasers.loader.forge.client.PhasedSoundSource;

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

    @Unique private PhasedSound justifylasers$phase;
    /**
     * Counts updateStream calls once a phase is bound; only its value modulo 20 matters.
     */
    @Unique private int justifylasers$phaseTicks;

    @Override
    public void justifylasers$bindPhase(PhasedSound sound) {
        justifylasers$phase = sound;
        justifylasers$seekPhase(true);
    }

    @Inject(method = "play()V", at = @At("HEAD"))
    private void justifylasers$startAtAnimationPhase(CallbackInfo ci) {
        justifylasers$seekPhase(true);
    }

    @Inject(method = "updateStream()V", at = @At("TAIL"))
    private void justifylasers$correctAnimationDrift(CallbackInfo ci) {
        if (justifylasers$phase != null && ++justifylasers$phaseTicks % 20 == 0) {
            justifylasers$seekPhase(false);
        }
    }

    @Unique
    private void justifylasers$seekPhase(boolean force) {
        // Nothing is done until a sound is bound and a buffer is attached, as a zero buffer id
        // means there is nothing to seek in.
        if (justifylasers$phase == null || AL10.alGetSourcei(source, AL10.AL_BUFFER) == 0) return;
        double length = justifylasers$phase.durationSeconds();
        double phase = justifylasers$phase.phaseSeconds();
        if (!Double.isFinite(length) || length <= 0.0 || !Double.isFinite(phase)) return;
        // Kept just inside the buffer: length 2.0 with phase 2.5 becomes 1.999, and negative
        // phases become 0.
        phase = Math.max(0.0, Math.min(length - 0.001, phase));
        if (!force) {
            if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) return;
            double error = Math.abs(AL10.alGetSourcef(source, AL11.AL_SEC_OFFSET) - phase);
            // Measured both ways round the loop: offset 1.95 against phase 0.05 on a 2.0 s sound
            // gives error 1.9, wrap distance 0.1, under 0.15, so no seek.
            if (Math.min(error, Math.abs(length - error)) < 0.15) return;
        }
        AL10.alSourcef(source, AL11.AL_SEC_OFFSET, (float) phase);
    }
}
