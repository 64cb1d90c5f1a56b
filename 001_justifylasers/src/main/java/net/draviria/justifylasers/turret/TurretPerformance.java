/*
 * Decodes a per-frame score for four roles and turns it into animation poses. Score.read validates
 * a binary header and loads 12 bytes per frame, three channels per role. value interpolates one
 * channel between frames. pose reads a role's energy, character and direction and combines them
 * with role-specific coefficients and sine sway over time.
 */
package net.draviria.justifylasers.turret;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TurretPerformance {
    public record Pose(float left, float right, float bodyYaw, float bodyPitch, float bodyRoll,
        float leftYaw, float rightYaw) {
        /**
         * All-zero pose used for silence and invalid input.
         */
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
            DataInputStream input = new DataInputStream(stream);
            // Layout is a fixed magic int, an unsigned short frame count from 1 to 12000, two
            // bytes that must be 20 and 12, then exactly frameCount times 12 bytes.
            if (input.readInt() != 0x4A513932) {
                throw new IOException("Unknown quartet score");
            }
            int frameCount = input.readUnsignedShort();
            if (frameCount < 1 || frameCount > 12000
                    || input.readUnsignedByte() != 20 || input.readUnsignedByte() != 12) {
                throw new IOException("Invalid quartet score header");
            }
            byte[] values = input.readNBytes(frameCount * 12);
            // A short array means the stream ended early; read() not returning -1 rejects trailing
            // bytes.
            if (values.length != frameCount * 12 || input.read() != -1) {
                throw new IOException("Invalid quartet score length");
            }
            return new Score(values, frameCount);
        }

        public float energy(int role, double tick) {
            return value(role, 0, tick);
        }

        private float value(int role, int channel, double tick) {
            if (role < 0 || role >= 4 || !Double.isFinite(tick) || tick < 0 || tick >= frames) {
                return 0;
            }
            // Byte index is frame * 12 + role * 3 + channel. For example, tick 2.25, role 1,
            // channel 2 reads bytes 29 and 41, and values 100 and 200 give (75 + 50) / 255, about
            // 0.49. Capping after holds the last frame.
            int before = (int) tick;
            int after = Math.min(before + 1, frames - 1);
            double fraction = tick - before;
            return (float) (((data[before * 12 + role * 3 + channel] & 255) * (1 - fraction)
                + (data[after * 12 + role * 3 + channel] & 255) * fraction) / 255);
        }
    }

    public static Pose pose(Score score, int role, double tick) {
        if (score == null || role < 0 || role >= 4 || !Double.isFinite(tick)
                || tick < 0 || tick >= score.frames) {
            return Pose.REST;
        }
        float energy = score.value(role, 0, tick);
        float character = score.value(role, 1, tick);
        // Maps the 0 to 1 channel onto -1 to 1.
        float direction = score.value(role, 2, tick) * 2 - 1;
        // Energy under 0.008, meaning stored bytes 0 to 2, counts as rest.
        if (energy < .008F) {
            return Pose.REST;
        }
        double seconds = tick / 20;
        return switch (role) {
            case 0 -> new Pose(
                clamp(energy * (.25F + .55F * character)),
                clamp(energy * (.65F - .3F * character)),
                energy * (.08F * direction + .055F * (float) Math.sin(seconds * 2.1)),
                -energy * (.1F + .065F * character),
                energy * .045F * (float) Math.sin(seconds * 3.4),
                energy * (.12F + .2F * character),
                -energy * (.08F + .08F * (1 - character))
            );
            case 1 -> new Pose(
                clamp(energy * (.6F + .36F * character)),
                clamp(energy * (.8F + .16F * character)),
                energy * .18F * direction,
                energy * (.065F * direction - .055F * character),
                energy * .075F * (float) Math.sin(seconds * 1.55),
                energy * .16F,
                -energy * .16F
            );
            case 2 -> new Pose(
                clamp(energy * (.32F + .24F * character)),
                clamp(energy * (.32F + .24F * character)),
                energy * .035F * direction,
                energy * (.07F + .1F * character),
                energy * .022F * (float) Math.sin(seconds * 1.2),
                energy * .025F,
                -energy * .025F
            );
            // Role 3 alternates sides: turn swings between 0 and 1, so at turn 1 left is 0.95 *
            // energy and right 0.15 * energy, while body yaw and roll change sign with turn.
            default -> {
                float turn = (float) (.5 + .5 * Math.sin(seconds * 8));
                yield new Pose(
                    clamp(energy * (.15F + .8F * turn)),
                    clamp(energy * (.15F + .8F * (1 - turn))),
                    energy * .055F * (2 * turn - 1),
                    energy * .1F * character,
                    energy * .06F * (2 * turn - 1),
                    energy * .22F * turn,
                    -energy * .22F * (1 - turn)
                );
            }
        };
    }

    /**
     * Only left and right are clamped to 0 to 1; the other fields are bounded by energy times
     * their coefficients.
     */
    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    private TurretPerformance() {
    }
}
