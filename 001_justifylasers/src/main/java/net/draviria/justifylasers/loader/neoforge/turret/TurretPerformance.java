/*
 * Reads a quartet score and turns it into turret poses. read checks the header, then takes exactly
 * 12 bytes per frame: three unsigned channels for each of four roles, with channel 0 acting as
 * energy. pose interpolates one role's channels at a fractional tick and mixes them with sine
 * waves over time into a Pose scaled by energy. It returns REST outside the score or when energy
 * is near zero.
 */
package net.draviria.justifylasers.loader.neoforge.turret;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Turns the four quartet lanes of a score into turret poses. */
public final class TurretPerformance {
    public record Pose(float left, float right, float bodyYaw, float bodyPitch, float bodyRoll,
                       float leftYaw, float rightYaw) {
        public static final Pose REST = new Pose(0, 0, 0, 0, 0, 0, 0);
    }

    public static final class Score {
        private final byte[] data;
        private final int frames;

        private Score(byte[] data, int frames) {
            this.data = data;
            this.frames = frames;
        }

        public int frames() {
            return frames;
        }

        public static Score read(InputStream stream) throws IOException {
            DataInputStream in = new DataInputStream(stream);
            if (in.readInt() != 0x4A513932) throw new IOException("Unknown quartet score");
            int frames = in.readUnsignedShort();
            // The frame count must be 1 to 12000, and the two header bytes must read 20 and 12.
            if (frames < 1 || frames > 12000 || in.readUnsignedByte() != 20 || in.readUnsignedByte() != 12) {
                throw new IOException("Invalid quartet score header");
            }
            byte[] data = in.readNBytes(frames * 12);
            // The stream must end right after the frame data, so any trailing byte is rejected.
            if (data.length != frames * 12 || in.read() != -1) throw new IOException("Invalid quartet score length");
            return new Score(data, frames);
        }

        public float energy(int role, double tick) {
            return value(role, 0, tick);
        }

        /**
         * Interpolates linearly between frame a and the next frame, holding at the last frame, and
         * scales unsigned bytes to 0..1; for example, tick 2.25 with bytes 0 then 255 gives 0.25.
         */
        private float value(int role, int channel, double tick) {
            if (role < 0 || role >= 4 || !Double.isFinite(tick) || tick < 0 || tick >= frames) return 0;
            int a = (int) tick;
            int b = Math.min(a + 1, frames - 1);
            double fraction = tick - a;
            return (float) (((data[a * 12 + role * 3 + channel] & 255) * (1 - fraction)
                + (data[b * 12 + role * 3 + channel] & 255) * fraction) / 255.0);
        }
    }

    public static Pose pose(Score score, int role, double tick) {
        if (score == null || role < 0 || role >= 4 || !Double.isFinite(tick) || tick < 0 || tick >= score.frames) {
            return Pose.REST;
        }
        float e = score.value(role, 0, tick);
        float a = score.value(role, 1, tick);
        // Channel 2 is remapped from 0..1 to -1..1.
        float note = score.value(role, 2, tick) * 2 - 1;
        // A raw channel byte of 2 or less falls below 0.008 and leaves the role at rest.
        if (e < 0.008f) {
            return Pose.REST;
        }
        double t = tick / 20.0;
        return switch (role) {
            // Only role 0 reaches default, since roles outside 0..3 already returned REST.
            default -> new Pose(clamp(e * (0.25f + 0.55f * a)), clamp(e * (0.65f - 0.3f * a)), e * (0.08f * note + 0.055f * (float) Math.sin(t * 2.1)), -e * (0.1f + 0.065f * a), e * 0.045f * (float) Math.sin(t * 3.4), e * (0.12f + 0.2f * a), -e * (0.08f + 0.08f * (1 - a)));
            case 1 -> new Pose(clamp(e * (0.6f + 0.36f * a)), clamp(e * (0.8f + 0.16f * a)), e * 0.18f * note, e * (0.065f * note - 0.055f * a), e * 0.075f * (float) Math.sin(t * 1.55), e * 0.16f, -e * 0.16f);
            case 2 -> new Pose(clamp(e * (0.32f + 0.24f * a)), clamp(e * (0.32f + 0.24f * a)), e * 0.035f * note, e * (0.07f + 0.1f * a), e * 0.022f * (float) Math.sin(t * 1.2), e * 0.025f, -e * 0.025f);
            case 3 -> {
                // alternate swings between 0 and 1 over time, shifting weight between left and
                // right.
                float alternate = (float) (0.5 + 0.5 * Math.sin(t * 8));
                yield new Pose(clamp(e * (0.15f + 0.8f * alternate)), clamp(e * (0.15f + 0.8f * (1 - alternate))), e * 0.055f * (2 * alternate - 1), e * 0.1f * a, e * 0.06f * (2 * alternate - 1), e * 0.22f * alternate, -e * 0.22f * (1 - alternate));
            }
        };
    }

    /**
     * Only left and right pass through clamp; the other fields are just scaled by energy.
     */
    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    private TurretPerformance() {
    }
}
