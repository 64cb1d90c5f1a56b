/*
 * Parses a binary skeletal animation file into immutable clips and samples a clip at a given time
 * as one transform matrix per bone. The read method checks every count, name and value against
 * fixed budgets, and rejects the input with an IOException at the first violation. Each track
 * stores keys of seven floats: a rotation quaternion in slots 0 to 3 and a translation in slots 4
 * to 6. The sample method interpolates between neighbouring keys of every track in the named clip.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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
    /**
     * A track holds either one key, which is constant over the clip, or exactly frames keys.
     */
    private record Clip(float duration, int frames, Map<String, float[]> tracks) {}
    private final List<String> bones;
    private final Map<String, Clip> clips;
    /**
     * Total key data summed over all clips, at 28 bytes per key (seven floats of four bytes each).
     */
    private final int bytes;

    private MeshAnimationClips(List<String> bones, Map<String, Clip> clips, int bytes) {
        this.bones = List.copyOf(bones);
        this.clips = Map.copyOf(clips);
        this.bytes = bytes;
    }

    public List<String> bones() { return bones; }
    public int bytes() { return bytes; }
    /**
     * An unknown clip name yields 0 rather than an error.
     */
    public double duration(String name) {
        Clip clip = clips.get(name);
        return clip == null ? 0 : clip.duration;
    }

    public static MeshAnimationClips read(InputStream stream) throws IOException {
        // Uses a default budget of 64 bones.
        return read(stream, 64);
    }

    public static MeshAnimationClips read(InputStream stream, int maxBones) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        if (in.readInt() != 0x4A414D31) throw new IOException("Unknown mesh clip format");
        int count = in.readUnsignedShort();
        // A file must declare at least one bone.
        if (count < 1 || count > maxBones) throw new IOException("Mesh clip bone budget exceeded");
        ArrayList<String> bones = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            // Names must be unique because tracks are stored by bone name, so a duplicate would
            // make two bones indistinguishable.
            if (name.isBlank() || name.length() > 64 || bones.contains(name)) throw new IOException("Invalid clip bone");
            bones.add(name);
        }
        int clipCount = in.readUnsignedShort();
        if (clipCount > 32) throw new IOException("Mesh clip count budget exceeded");
        LinkedHashMap<String, Clip> clips = new LinkedHashMap<>();
        int bytes = 0;
        for (int i = 0; i < clipCount; i++) {
            String name = in.readUTF();
            float duration = in.readFloat();
            int frames = in.readUnsignedShort();
            int tracks = in.readUnsignedShort();
            // The tracks > count check allows at most one track per bone; the per-track duplicate
            // check below enforces the rest.
            if (name.isBlank() || name.length() > 64 || clips.containsKey(name) || !Float.isFinite(duration)
                    || duration < 0 || duration > 120 || frames < 1 || frames > 4096 || tracks > count) throw new IOException("Invalid mesh clip header");
            // A clip has zero duration exactly when it has one frame; for example, duration 2 with
            // frames 1 is rejected, and so is duration 0 with frames 3.
            if ((duration == 0) != (frames == 1)) throw new IOException("Invalid clip time domain");
            LinkedHashMap<String, float[]> data = new LinkedHashMap<>();
            for (int track = 0; track < tracks; track++) {
                int bone = in.readUnsignedShort();
                int keys = in.readUnsignedShort();
                // A bone index must fall below count, and the key count must be 1 or match the
                // clip's frame count.
                if (bone >= count || (keys != 1 && keys != frames) || data.containsKey(bones.get(bone))) throw new IOException("Invalid mesh clip track");
                bytes += keys * 28;
                // The budget is cumulative across all clips and is checked before the array is
                // allocated; for example, one track of 4096 keys adds 114,688 bytes.
                if (bytes > 16_777_216) throw new IOException("Mesh animation memory budget exceeded");
                float[] values = new float[keys * 7];
                for (int key = 0; key < values.length; key++) {
                    values[key] = in.readFloat();
                    if (!Float.isFinite(values[key])) throw new IOException("Nonfinite mesh key");
                }
                for (int key = 0; key < values.length; key += 7) {
                    float norm = 0;
                    for (int q = 0; q < 4; q++) norm += values[key + q] * values[key + q];
                    // The squared length of the quaternion must lie within 0.99 to 1.01, so
                    // rotations are close to unit length.
                    if (norm < .99f || norm > 1.01f) throw new IOException("Invalid mesh rotation");
                    for (int c = 4; c < 7; c++) if (Math.abs(values[key + c]) > 32) throw new IOException("Mesh animation travel budget exceeded");
                }
                data.put(bones.get(bone), values);
            }
            clips.put(name, new Clip(duration, frames, Map.copyOf(data)));
        }
        // Any byte left after the last clip makes the whole file invalid.
        if (in.read() != -1) throw new IOException("Trailing mesh clip data");
        return new MeshAnimationClips(bones, clips, bytes);
    }

    /**
     * Bones without a track in the clip are absent from the result, and an unknown clip or a
     * non-finite time gives an empty map.
     */
    public Map<String, Matrix4f> sample(String name, double seconds) {
        Clip clip = clips.get(name);
        if (clip == null || !Double.isFinite(seconds)) return Map.of();
        // Time is clamped to the clip and scaled to a fractional frame; for example, duration 2,
        // frames 5 and seconds 1.3 give 0.65 × 4 = 2.6, so index 2 and blend 0.6.
        double frame = clip.duration <= 0 ? 0 : Math.max(0, Math.min(1, seconds / clip.duration)) * (clip.frames - 1);
        int index = (int) frame;
        float blend = (float) (frame - index);
        HashMap<String, Matrix4f> result = new HashMap<>();
        for (var entry : clip.tracks.entrySet()) {
            float[] data = entry.getValue();
            int last = data.length / 7 - 1;
            // Clamping to the last key makes one-key tracks constant, and holds the final pose at
            // the clip's end, where a and b coincide.
            int a = Math.min(index, last) * 7;
            int b = Math.min(index + 1, last) * 7;
            Quaternionf q = new Quaternionf(data[a], data[a + 1], data[a + 2], data[a + 3])
                    .slerp(new Quaternionf(data[b], data[b + 1], data[b + 2], data[b + 3]), blend);
            // The matrix is translation times rotation, so points are rotated first and then
            // moved.
            result.put(entry.getKey(), new Matrix4f().translation(lerp(data[a + 4], data[b + 4], blend),
                    lerp(data[a + 5], data[b + 5], blend), lerp(data[a + 6], data[b + 6], blend)).rotate(q));
        }
        return result;
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
