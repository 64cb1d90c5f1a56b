/*
 * Reads a binary stream of per-bone animation clips, rejecting any count, name, time or key
 * outside fixed limits, and keeps each track as a flat float array of seven values per key. read
 * is the only way to build an instance. sample then turns a named clip and a time into one
 * transform matrix per animated bone, and duration reports a clip's length. Unknown clip names
 * give an empty map or zero rather than an error.
 */
package net.draviria.justifylasers.loader.forge.client.render;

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

/** Immutable model-space TRS clips read from a validated binary stream. Each key is a
 *  rotation quaternion (x, y, z, w) followed by a translation (x, y, z). */
public final class MeshAnimationClips {
    /**
     * The stream must begin with this int; any other value is rejected before anything else is
     * read.
     */
    private static final int MAGIC = 0x4A414D31;
    /**
     * Ceiling on key data summed over every track of every clip, counted at 28 bytes per key
     * (seven floats).
     */
    private static final int BYTES = 16 * 1024 * 1024;
    private record Clip(float duration, int frames, Map<String, float[]> tracks) {}

    /**
     * bytes is the running key-data total from read, so callers can see how much of the budget a
     * file used.
     */
    private final List<String> bones; private final Map<String, Clip> clips; private final int bytes;
    private MeshAnimationClips(List<String> b, Map<String, Clip> c, int n) { bones = List.copyOf(b); clips = Map.copyOf(c); bytes = n; }
    public List<String> bones() { return bones; }
    public int bytes() { return bytes; }
    /**
     * An unknown name returns 0.0, the same as a one-frame clip.
     */
    public double duration(String name) { Clip c = clips.get(name); return c == null ? 0.0 : c.duration; }

    public static MeshAnimationClips read(InputStream raw) throws IOException { return read(raw, 64); }
    public static MeshAnimationClips read(InputStream raw, int maxBones) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
        if (in.readInt() != MAGIC) throw new IOException("Unknown mesh clip format");
        int boneCount = in.readUnsignedShort();
        if (boneCount < 1 || boneCount > maxBones) throw new IOException("Mesh clip bone budget exceeded");
        ArrayList<String> bones = new ArrayList<>(boneCount);
        for (int i = 0; i < boneCount; i++) { String n = in.readUTF(); if (n.isBlank() || n.length() > 64 || bones.contains(n)) throw new IOException("Invalid clip bone"); bones.add(n); }
        int clipCount = in.readUnsignedShort(); if (clipCount > 32) throw new IOException("Mesh clip count budget exceeded");
        LinkedHashMap<String, Clip> clips = new LinkedHashMap<>(); int bytes = 0;
        for (int c = 0; c < clipCount; c++) {
            String name = in.readUTF(); float duration = in.readFloat(); int frames = in.readUnsignedShort(); int tracks = in.readUnsignedShort();
            if (name.isBlank() || name.length() > 64 || clips.containsKey(name) || !Float.isFinite(duration) || duration < 0 || duration > 120 || frames < 1 || frames > 4096 || tracks > boneCount) throw new IOException("Invalid mesh clip header");
            // Zero duration must pair with exactly one frame and any positive duration with more
            // than one, so sample never maps a positive time onto a single-frame axis or divides
            // by zero.
            if ((duration == 0f) != (frames == 1)) throw new IOException("Invalid clip time domain");
            LinkedHashMap<String, float[]> data = new LinkedHashMap<>();
            for (int t = 0; t < tracks; t++) {
                int bone = in.readUnsignedShort(); int keys = in.readUnsignedShort();
                // A track holds either one key (a constant pose) or one key per frame, and each
                // bone may appear in a clip only once.
                if (bone >= boneCount || (keys != 1 && keys != frames) || data.containsKey(bones.get(bone))) throw new IOException("Invalid mesh clip track");
                // The budget is checked before the array is allocated; a 4096-key track adds
                // 114688 bytes.
                bytes += keys * 28; if (bytes > BYTES) throw new IOException("Mesh animation memory budget exceeded");
                float[] values = new float[keys * 7];
                for (int k = 0; k < values.length; k++) { values[k] = in.readFloat(); if (!Float.isFinite(values[k])) throw new IOException("Nonfinite mesh key"); }
                for (int k = 0; k < values.length; k += 7) {
                    // The quaternion's squared length must be within about 1% of 1, so slerp in
                    // sample works on near-unit rotations.
                    float sum = 0; for (int q = 0; q < 4; q++) sum += values[k+q]*values[k+q]; if (sum < .99f || sum > 1.01f) throw new IOException("Invalid mesh rotation");
                    for (int x = 4; x < 7; x++) if (Math.abs(values[k+x]) > 32f) throw new IOException("Mesh animation travel budget exceeded");
                }
                data.put(bones.get(bone), values);
            }
            clips.put(name, new Clip(duration, frames, Map.copyOf(data)));
        }
        // Any byte after the last clip makes the whole stream invalid.
        if (in.read() != -1) throw new IOException("Trailing mesh clip data");
        return new MeshAnimationClips(bones, clips, bytes);
    }

    public Map<String, Matrix4f> sample(String name, double seconds) {
        Clip clip = clips.get(name); if (clip == null || !Double.isFinite(seconds)) return Map.of();
        // Time is clamped to the clip and scaled to a fractional frame: duration 2, 5 frames, 1.5
        // seconds gives 0.75 * 4 = 3.0.
        double at = clip.duration > 0 ? Math.max(0, Math.min(1, seconds / clip.duration)) * (clip.frames - 1) : 0.0;
        int a = (int) at; float u = (float)(at - a); HashMap<String, Matrix4f> result = new HashMap<>();
        for (var track : clip.tracks.entrySet()) {
            // Indices are clamped per track, so a one-key track always reads key 0, and at the
            // final frame j equals i.
            float[] v = track.getValue(); int last = v.length / 7 - 1; int i = Math.min(a, last) * 7, j = Math.min(a + 1, last) * 7;
            Quaternionf rotation = new Quaternionf(v[i],v[i+1],v[i+2],v[i+3]).slerp(new Quaternionf(v[j],v[j+1],v[j+2],v[j+3]), u);
            // The matrix is translation times rotation, so a point is rotated first and then
            // moved.
            result.put(track.getKey(), new Matrix4f().translation(lerp(v[i+4],v[j+4],u), lerp(v[i+5],v[j+5],u), lerp(v[i+6],v[j+6],u)).rotate(rotation));
        }
        return result;
    }
    private static float lerp(float a, float b, float u) { return a + (b - a) * u; }
}
