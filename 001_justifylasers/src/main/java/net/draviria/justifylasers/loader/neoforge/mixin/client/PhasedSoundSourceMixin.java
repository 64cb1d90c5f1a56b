package net.draviria.justifylasers.loader.neoforge.mixin.client;

import com.mojang.blaze3d.audio.Channel;

import net.draviria.justifylasers.loader.neoforge.client.PhasedSound;
import net.draviria.justifylasers.loader.neoforge.client.PhasedSoundSource;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every sound channel a playhead that starts at its bound phase and is
 * periodically corrected against drift.
 */
@Mixin(Channel.class)
public abstract class PhasedSoundSourceMixin implements PhasedSoundSource {
    @Shadow @Final private int source;

    @Unique private PhasedSound justifylasers$phase;
    /**
     * Counts updateStream calls for drift checks. It only advances while a phase is bound, because
     * the null check short-circuits.
     */
    @Unique private int justifylasers$phaseTicks;

    @Override
    public void justifylasers$bindPhase(PhasedSound phase) {
        this.justifylasers$phase = phase;
        // Binding seeks at once with force, skipping the tolerance check.
        justifylasers$seekPhase(true);
    }

    // Jump to the phase right before the source starts playing.
    @Inject(method = "play", at = @At("HEAD"))
    private void justifylasers$startAtAnimationPhase(CallbackInfo ci) {
        justifylasers$seekPhase(true);
    }

    @Inject(method = "updateStream", at = @At("TAIL"))
    private void justifylasers$correctAnimationDrift(CallbackInfo ci) {
        // Checks drift on every 20th updateStream call only.
        if (justifylasers$phase == null || ++justifylasers$phaseTicks % 20 != 0) return;
        justifylasers$seekPhase(false);
    }

    /**
     * Seeks only when the playhead escaped its tolerance band (~150ms). Compares via
     * the shortest distance around the loop so a wrap across the seam is not read as
     * a drift.
     */
    @Unique
    private void justifylasers$seekPhase(boolean force) {
        // A source with no buffer attached (AL_BUFFER 0) has nothing to seek into.
        if (justifylasers$phase == null || AL10.alGetSourcei(source, AL10.AL_BUFFER) == 0) return;
        double length = justifylasers$phase.durationSeconds();
        double phase = justifylasers$phase.phaseSeconds();
        // NaN, infinite, zero or negative durations and non-finite phases leave the playhead
        // alone.
        if (!Double.isFinite(length) || length <= 0.0 || !Double.isFinite(phase)) return;
        // Keeps the offset inside the buffer. For example, length 2.0 and phase 5.0 give 1.999,
        // and phase -1 gives 0.
        phase = Math.max(0.0, Math.min(length - 0.001, phase));
        if (!force) {
            // Only correct a source that is actually playing.
            if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) return;
            double current = AL10.alGetSourcef(source, AL11.AL_SEC_OFFSET);
            double drift = Math.abs(current - phase);
            // With length 4.0, phase 0.05 and current 3.95, drift is 3.9 but the wrapped distance
            // is 0.1, so there is no seek.
            if (Math.min(drift, Math.abs(length - drift)) < 0.15) return;
        }
        AL10.alSourcef(source, AL11.AL_SEC_OFFSET, (float) phase);
    }
}
