/*
 * Parses a binary bone-animation stream into named clips and samples a clip at a given time as one
 * transform matrix per bone. read checks the whole stream before returning: a magic int, the bone
 * names, then clips made of per-bone tracks whose keys each hold seven floats, a unit quaternion
 * followed by a translation. Any broken limit throws IOException. The result is immutable, and
 * sample blends the two nearest frames, using slerp for rotation and linear interpolation for
 * translation.
 */
package net.draviria.justifylasers.client.render;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class MeshAnimationClips {
    private final List<String> bones;
    private final Map<String, Clip> clips;
    /**
     * Key data size counted while parsing, at 28 bytes per key (seven 4-byte floats), summed over
     * every track of every clip.
     */
    private final int bytes;

    private record Clip(float duration, int frames, Map<String, float[]> tracks) {
    }

    private MeshAnimationClips(List<String> bones, Map<String, Clip> clips, int bytes) {
        this.bones = List.copyOf(bones);
        this.clips = Map.copyOf(clips);
        this.bytes = bytes;
    }

    public List<String> bones() {
        return bones;
    }

    public int bytes() {
        return bytes;
    }

    public double duration(String name) {
        var clip = clips.get(name);
        // An unknown clip name yields a duration of 0 rather than an error.
        return clip == null ? 0.0 : clip.duration;
    }

    public static MeshAnimationClips read(InputStream stream) throws IOException {
        return read(stream, 64);
    }

    public static MeshAnimationClips read(InputStream stream, int maxBones) throws IOException {
        var in = new DataInputStream(new BufferedInputStream(stream));
        if (in.readInt() != 1245793585) throw new IOException("Unknown mesh clip format");
        int count = in.readUnsignedShort();
        // At least one bone is required, and no more than maxBones (64 through the one-argument
        // read).
        if (count < 1 || count > maxBones) throw new IOException("Mesh clip bone budget exceeded");
        var bones = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            // Bone names must be unique and non-blank because track data is keyed by bone name.
            if (name.isBlank() || name.length() > 64 || bones.contains(name)) throw new IOException("Invalid clip bone");
            bones.add(name);
        }
        int clipCount = in.readUnsignedShort();
        if (clipCount > 32) throw new IOException("Mesh clip count budget exceeded");
        var clips = new LinkedHashMap<String, Clip>();
        int bytes = 0;
        for (int i = 0; i < clipCount; i++) {
            String name = in.readUTF();
            float duration = in.readFloat();
            int frames = in.readUnsignedShort();
            int tracks = in.readUnsignedShort();
            if (name.isBlank() || name.length() > 64 || clips.containsKey(name) || !Float.isFinite(duration)
                    || duration < 0 || duration > 120.0F || frames < 1
                    || frames > 4096 || tracks > count) {
                throw new IOException("Invalid mesh clip header");
            }
            // A zero duration must go with exactly one frame and vice versa; for example, duration
            // 0 with 2 frames is rejected.
            if ((duration == 0) != (frames == 1)) throw new IOException("Invalid clip time domain");
            var data = new LinkedHashMap<String, float[]>();
            for (int track = 0; track < tracks; track++) {
                int bone = in.readUnsignedShort();
                int keys = in.readUnsignedShort();
                // A track holds either one constant key or one key per frame, and a bone may have
                // at most one track per clip.
                if (bone >= count || (keys != 1 && keys != frames) || data.containsKey(bones.get(bone))) {
                    throw new IOException("Invalid mesh clip track");
                }
                bytes += keys * 28;
                // The budget is checked before the array is allocated, so an oversized stream
                // fails before more than 16 MiB of keys are held.
                if (bytes > 16 * 1024 * 1024) throw new IOException("Mesh animation memory budget exceeded");
                float[] values = new float[keys * 7];
                for (int key = 0; key < values.length; key++) {
                    values[key] = in.readFloat();
                    if (!Float.isFinite(values[key])) throw new IOException("Nonfinite mesh key");
                }
                for (int key = 0; key < values.length; key += 7) {
                    float norm = 0;
                    for (int q = 0; q < 4; q++) norm += values[key + q] * values[key + q];
                    // The squared quaternion length must lie within 0.99 to 1.01, and each
                    // translation component is limited to 32 units.
                    if (norm < 0.99F || norm > 1.01F) throw new IOException("Invalid mesh rotation");
                    for (int c = 4; c < 7; c++) if (Math.abs(values[key + c]) > 32.0F) {
                        throw new IOException("Mesh animation travel budget exceeded");
                    }
                }
                data.put(bones.get(bone), values);
            }
            clips.put(name, new Clip(duration, frames, Map.copyOf(data)));
        }
        // Any byte after the last clip rejects the stream.
        if (in.read() != -1) throw new IOException("Trailing mesh clip data");
        return new MeshAnimationClips(bones, clips, bytes);
    }

    public Map<String, Matrix4f> sample(String name, double seconds) {
        var clip = clips.get(name);
        // A missing clip or a non-finite time yields an empty map. Bones that have no track in the
        // clip never appear in the result.
        if (clip == null || !Double.isFinite(seconds)) return Map.of();
        // Time is clamped to the clip's length and scaled to the frame range. With duration 2, 5
        // frames and seconds 1.25, frame = 0.625 × 4 = 2.5, so index is 2 and blend is 0.5.
        double frame = clip.duration <= 0 ? 0.0 : Math.max(0, Math.min(1, seconds / clip.duration)) * (clip.frames - 1);
        int index = (int) frame;
        float blend = (float) (frame - index);
        var result = new HashMap<String, Matrix4f>();
        for (var entry : clip.tracks.entrySet()) {
            var data = entry.getValue();
            // For a one-key track last is 0, so a and b both point at key 0 and the track stays
            // constant. On the final frame b is clamped, so it equals a.
            int last = data.length / 7 - 1;
            int a = Math.min(index, last) * 7;
            int b = Math.min(index + 1, last) * 7;
            var q = new Quaternionf(data[a], data[a + 1], data[a + 2], data[a + 3])
                    .slerp(new Quaternionf(data[b], data[b + 1], data[b + 2], data[b + 3]), blend);
            // The matrix is the translation times the rotation, so points are rotated first and
            // then moved.
            result.put(entry.getKey(), new Matrix4f().translation(lerp(data[a + 4], data[b + 4], blend),
                    lerp(data[a + 5], data[b + 5], blend), lerp(data[a + 6], data[b + 6], blend)).rotate(q));
        }
        return result;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
