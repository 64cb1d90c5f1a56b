/*
 * Builds a rigid bone rig from a JSON mesh description and turns it into poses, each a map from
 * bone name to a Matrix4f with the empty name standing for the root. The constructor reads bones
 * (each parent listed before its children), sockets attached to bones and an optional keyframed
 * clip, checks budgets and finiteness, and caches the rest pose. Poses come from grab/fire
 * articulation, from the clip, from supplied matrices, or from blending two poses. Turn, look and
 * overlay build new poses from existing ones by walking the separate sourceParents hierarchy. A
 * Pose applies its matrices to a PoseStack, transforms points and normals, and writes per-bone
 * matrix palettes into a FloatBuffer.
 */
package net.draviria.justifylasers.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ItemMeshRig {
    /**
     * Grab and fire are rotation angles about the normalized axis, scaled by the grab and fire
     * phases in articulated; fireTranslation is an offset scaled by the fire phase.
     */
    private record Bone(String name, String parent, Vector3f pivot, Vector3f axis, float grab, float fire, Vector3f fireTranslation) {}
    private record Socket(String bone, Vector3f position) {}

    private final List<Bone> bones = new ArrayList<>();
    private final Map<String, Socket> sockets = new LinkedHashMap<>();
    private final Set<String> names = new HashSet<>();
    /**
     * Second hierarchy, defaulting to the articulation parent, that turn and overlay follow to
     * find a bone's descendants; articulated uses Bone.parent instead.
     */
    private final Map<String, String> sourceParents = new HashMap<>();
    private final Pose rest;
    private record Key(float time, Quaternionf rotation, Vector3f translation) {}
    private final Map<String, List<Key>> animation = new LinkedHashMap<>();
    private double duration;

    public ItemMeshRig(JsonObject mesh) {
        if (mesh.has("bones")) for (var entry : mesh.getAsJsonObject("bones").entrySet()) {
            // The joint cap is chosen by flag priority: character 256, then assembly 160, then
            // articulated 96, else 64; it is checked before adding, so a plain mesh holds at most
            // 64 bones.
            int cap=mesh.has("character") && mesh.get("character").getAsBoolean() ? 256 : mesh.has("assembly") && mesh.get("assembly").getAsBoolean() ? 160 : mesh.has("articulated") && mesh.get("articulated").getAsBoolean() ? 96 : 64;
            if (bones.size() >= cap) throw new IllegalArgumentException("Item joint budget exceeded");
            var j = entry.getValue().getAsJsonObject();
            var p = j.has("parent") ? j.get("parent").getAsString() : "";
            // Gson keeps object keys in document order, so requiring the parent to appear first
            // lets articulated build every bone from its parent's finished matrix in one pass.
            if (!p.isEmpty() && !names.contains(p)) throw new IllegalArgumentException("Joint parent must precede child: "+p);
            var a = vector(j,"axis"); if (a.lengthSquared() < 1e-8f) throw new IllegalArgumentException("Empty joint axis");
            float grab=j.get("grab").getAsFloat(), fire=j.get("fire").getAsFloat();
            if (!Float.isFinite(grab) || !Float.isFinite(fire)) throw new IllegalArgumentException("Invalid joint angle");
            Vector3f fireTravel=j.has("fireTranslation") ? vector(j,"fireTranslation") : new Vector3f();
            // A squared length above 1 means the fire travel is longer than one unit.
            if (fireTravel.lengthSquared() > 1.0f) throw new IllegalArgumentException("Item joint travel budget exceeded");
            // a.normalize() normalizes the axis vector in place before it is stored.
            bones.add(new Bone(entry.getKey(),p,vector(j,"pivot"),a.normalize(),grab,fire,fireTravel)); names.add(entry.getKey());
            sourceParents.put(entry.getKey(), j.has("sourceParent") ? j.get("sourceParent").getAsString() : p);
        }
        if (mesh.has("sockets")) for (var entry : mesh.getAsJsonObject("sockets").entrySet()) {
            if (sockets.size() >= 64) throw new IllegalArgumentException("Item socket budget exceeded");
            var j = entry.getValue().getAsJsonObject();
            var bone = j.has("bone") ? j.get("bone").getAsString() : "";
            // An empty bone name passes hasBone, which attaches the socket to the root matrix.
            if (!hasBone(bone)) throw new IllegalArgumentException("Unknown socket joint: "+bone);
            sockets.put(entry.getKey(),new Socket(bone,vector(j,"position")));
        }
        if (mesh.has("animation")) {
            var clip=mesh.getAsJsonObject("animation"); duration=clip.get("duration").getAsDouble();
            if (!Double.isFinite(duration) || duration <= 0 || duration > 120.0) throw new IllegalArgumentException("Invalid animation duration");
            for (var entry : clip.getAsJsonObject("tracks").entrySet()) {
                if (!names.contains(entry.getKey())) throw new IllegalArgumentException("Unknown animated bone");
                var keys=new ArrayList<Key>(); float previous=-1;
                for (var value : entry.getValue().getAsJsonArray()) {
                    if (keys.size() >= 1024) throw new IllegalArgumentException("Animation key budget exceeded");
                    // Each key row is time, quaternion x, y, z, w, then translation x, y, z.
                    var row=value.getAsJsonArray(); if (row.size()!=8) throw new IllegalArgumentException("Invalid rigid key");
                    var k=new float[8]; for (int i=0;i<8;i++) { k[i]=row.get(i).getAsFloat(); if (!Float.isFinite(k[i])) throw new IllegalArgumentException("Nonfinite animation key"); }
                    // Times must rise strictly and may run past the duration only by a 1e-4
                    // tolerance.
                    if (k[0] <= previous || k[0] > duration + 1e-4) throw new IllegalArgumentException("Unordered animation key"); previous=k[0];
                    var q=new Quaternionf(k[1],k[2],k[3],k[4]); if (q.lengthSquared()<1e-8f) throw new IllegalArgumentException("Empty animation rotation");
                    keys.add(new Key(k[0],q.normalize(),new Vector3f(k[5],k[6],k[7])));
                }
                // The binary search in animated needs at least two keys and a first key at time
                // zero.
                if (keys.size()<2 || keys.get(0).time!=0) throw new IllegalArgumentException("Animation must start at zero");
                animation.put(entry.getKey(),List.copyOf(keys));
            }
        }
        // Computed last so the cached rest pose sees every bone and socket.
        rest=sample(0,0);
    }

    private static Vector3f vector(JsonObject object,String key) { var a=object.getAsJsonArray(key); if(a==null||a.size()!=3) throw new IllegalArgumentException("Expected vector: "+key); var v=new Vector3f(a.get(0).getAsFloat(),a.get(1).getAsFloat(),a.get(2).getAsFloat()); if(!v.isFinite()) throw new IllegalArgumentException("Nonfinite vector"); return v; }
    public boolean hasBone(String name) { return name.isEmpty() || names.contains(name); }
    /**
     * Bones missing from the source get identity; each matrix is copied into a new Matrix4f, so
     * later edits to the source map do not reach the pose.
     */
    public Pose fromTransforms(Map<String,Matrix4f> source) { var values=new HashMap<String,Matrix4f>(); values.put("",new Matrix4f()); for(var bone:bones) values.put(bone.name,new Matrix4f(source.getOrDefault(bone.name,new Matrix4f()))); return new Pose(values,sockets); }
    /**
     * Each bone's matrix is split into translation and normalized rotation, which are lerped and
     * slerped separately, so any scale is dropped; both poses must hold every bone, or
     * getTranslation is called on null.
     */
    public Pose blend(Pose start,Pose end,float fraction) { float f=Math.max(0,Math.min(1,fraction)); var values=new HashMap<String,Matrix4f>(); values.put("",new Matrix4f()); for(var bone:bones){ var a=start.matrices.get(bone.name); var b=end.matrices.get(bone.name); var at=a.getTranslation(new Vector3f()).lerp(b.getTranslation(new Vector3f()),f); var r=a.getNormalizedRotation(new Quaternionf()).slerp(b.getNormalizedRotation(new Quaternionf()),f); values.put(bone.name,new Matrix4f().translation(at).rotate(r)); } return new Pose(values,sockets); }

    /**
     * Rotates the named bone and each bone whose sourceParent chain reaches it by radians about an
     * axis given in the bone's local frame, pivoting at the bone's current pivot position.
     */
    public Pose turn(Pose source,String name,Vector3f axis,float radians) {
        // Non-finite, near-zero angles and unknown bones return the source pose itself.
        if (!Float.isFinite(radians) || Math.abs(radians)<1e-6 || !names.contains(name)) return source;
        var joint=bones.stream().filter(bone->bone.name.equals(name)).findFirst().orElseThrow();
        var animatedMatrix=source.matrices.get(name);
        var pivot=animatedMatrix.transformPosition(new Vector3f(joint.pivot));
        var worldAxis=animatedMatrix.transformDirection(new Vector3f(axis)).normalize();
        // delta is translate(pivot) · rotate · translate(-pivot) in pose space, so it is
        // premultiplied onto each affected bone's existing matrix.
        var delta=new Matrix4f().translate(pivot).rotate(radians,worldAxis).translate(-pivot.x,-pivot.y,-pivot.z);
        var next=new HashMap<>(source.matrices);
        for (var bone:bones) {
            String cursor=bone.name;
            // The walk starts at the bone itself and is capped at bones.size()+1 steps, so a
            // sourceParent chain that loops cannot spin forever.
            for(int i=0;i<=bones.size()&&!cursor.isEmpty();i++,cursor=sourceParents.getOrDefault(cursor,"")) if(cursor.equals(name)) {
                next.put(bone.name,new Matrix4f(delta).mul(source.matrices.get(bone.name)));
                break;
            }
        }
        return new Pose(next,sockets);
    }
    /**
     * The world axis is mapped through the inverse bone matrix because turn maps its axis back
     * through that matrix; an unknown bone returns the source.
     */
    public Pose turnWorld(Pose source,String name,Vector3f worldAxis,float radians){var matrix=source.matrices.get(name);return matrix==null?source:turn(source,name,new Matrix4f(matrix).invert().transformDirection(new Vector3f(worldAxis)),radians);}
    public Pose overlay(Pose base,Pose detail,Set<String> roots){
        var values=new HashMap<>(base.matrices);
        // A bone takes the detail matrix when it or any sourceParent ancestor is in roots; all
        // other bones keep the base matrix.
        for(var bone:bones){String cursor=bone.name;for(int i=0;i<=bones.size()&&!cursor.isEmpty();i++,cursor=sourceParents.getOrDefault(cursor,"")) if(roots.contains(cursor)){values.put(bone.name,detail.matrices.get(bone.name));break;}}
        return new Pose(values,sockets);
    }
    public Pose look(Pose source,String name,Vector3f localForward,Vector3f worldTarget){return look(source,name,name,localForward,worldTarget);}    
    /**
     * Rotates jointName so that eyeName's localForward lines up with worldTarget, which is used as
     * a direction, not as a position.
     */
    public Pose look(Pose source,String jointName,String eyeName,Vector3f localForward,Vector3f worldTarget){
        if(!names.contains(jointName) || !names.contains(eyeName)) return source;
        var jointMatrix=source.matrices.get(jointName); var eyeMatrix=source.matrices.get(eyeName);
        var current=eyeMatrix.transformDirection(new Vector3f(localForward)).normalize();
        var target=new Vector3f(worldTarget).normalize();
        float dot=Math.max(-1,Math.min(1,current.dot(target)));
        // Within about 0.08 degrees of the target, no turn is made.
        if(dot>0.999999f)return source;
        var axis=current.cross(target,new Vector3f());
        // Opposite directions give a zero cross product: for current (0,0,1) and target (0,0,-1)
        // the axis becomes (0,0,1)×(0,1,0) = (-1,0,0) and the turn is π; a vertical forward falls
        // back to the X axis.
        if(axis.lengthSquared()<1e-8) axis=current.cross(new Vector3f(0,1,0),new Vector3f());
        if(axis.lengthSquared()<1e-8) axis.set(1,0,0);
        var localAxis=new Matrix4f(jointMatrix).invert().transformDirection(axis.normalize());
        return turn(source,jointName,localAxis,(float)Math.acos(dot));
    }
    /**
     * The grab 0, fire 0 case reuses the cached rest pose.
     */
    public Pose pose(float grab,float fire) { return ((grab==0&&fire==0)?rest:sample(grab,fire)); }

    /** Points a gimbal axis and keeps its authored segment upright relative to the world up vector. */
    public Pose lookUpright(Pose source,String jointName,String eyeName,Vector3f localForward,Vector3f localUp,Vector3f worldTarget){var pointed=look(source,jointName,eyeName,localForward,worldTarget);var forward=new Vector3f(worldTarget).normalize();var up=pointed.matrices.get(eyeName).transformDirection(new Vector3f(localUp));up.sub(new Vector3f(forward).mul(up.dot(forward)));var worldUp=new Vector3f(0,1,0);worldUp.sub(new Vector3f(forward).mul(worldUp.dot(forward)));if(up.lengthSquared()<1e-6||worldUp.lengthSquared()<1e-6)return pointed;up.normalize();worldUp.normalize();var cross=up.cross(worldUp,new Vector3f());var angle=(float)Math.atan2(forward.dot(cross),up.dot(worldUp));var local=new Matrix4f(pointed.matrices.get(jointName)).invert().transformDirection(forward);return turn(pointed,jointName,local,angle);}

    public Pose animated(double seconds) {
        // Without a clip, the fractional part of seconds divided by the constant drives grab from
        // 0 up to 1 with fire held at 0.
        if (!Double.isFinite(seconds)) return rest; if (animation.isEmpty()) { double phase=seconds/6.291666666666667; return pose((float)(phase-Math.floor(phase)),0); }
        // Wraps time into [0, duration): seconds 5 with duration 2 gives 1, and seconds -0.5 gives
        // -0.5 - (-1·2) = 1.5.
        float t=(float)(seconds-Math.floor(seconds/duration)*duration);
        var values=new HashMap<String,Matrix4f>(); values.put("",new Matrix4f());
        for (var bone:bones) {
            // Clip matrices are absolute, not chained to parents; untracked bones sit at identity.
            var keys=animation.get(bone.name); if (keys==null){values.put(bone.name,new Matrix4f());continue;}
            int low=0, high=keys.size()-1;
            // Narrows to adjacent keys with keys[low].time ≤ t: for keys at 0, 1, 2 and t 1.5, mid
            // 1 moves low to 1, giving f 0.5.
            while(high-low>1){int mid=(low+high)>>>1; if(keys.get(mid).time<=t)low=mid;else high=mid;}
            // Past a track's last key, f clamps to 1, which holds the final key.
            var a=keys.get(low); var b=keys.get(high); float f=Math.max(0,Math.min(1,(t-a.time)/(b.time-a.time)));
            var position=new Vector3f(a.translation).lerp(b.translation,f);
            var rotation=new Quaternionf(a.rotation).slerp(b.rotation,f);
            values.put(bone.name,new Matrix4f().translation(position).rotate(rotation));
        }
        return new Pose(values,sockets);
    }

    private Pose sample(float grab,float fire) { return articulated(grab,fire,Map.of(),new Matrix4f()); }
    public Pose articulated(float grab,float fire,Map<String,Float> extraRotations,Matrix4f rootTransform){return articulated(grab,fire,extraRotations,rootTransform,Map.of());}
    /**
     * Each bone is parent · translate(travel·fireTravel) · translate(pivot) · rotate(angle, axis)
     * · translate(-pivot); the root entry is rootTransform, so bones with an empty parent start
     * from it.
     */
    public Pose articulated(float grab,float fire,Map<String,Float> extraRotations,Matrix4f rootTransform,Map<String,Float> extraFireAmounts) {
        grab=Math.max(0,Math.min(1,grab)); fire=Math.max(0,Math.min(1,fire));
        var values=new HashMap<String,Matrix4f>(); values.put("",new Matrix4f(rootTransform));
        for (var bone:bones) {
            // Fire is damped by grab: grab 0.5 and fire 1 give a fire phase of 0.5;
            // extraFireAmounts replaces that phase per bone, clamped to 0 to 1.
            var p=bone.pivot; float firePhase=fire*(1-grab); var travel=bone.fireTranslation; float fireTravel=Math.max(0,Math.min(1,extraFireAmounts.getOrDefault(bone.name,firePhase))); var translation=new Matrix4f(values.get(bone.parent)).translate(travel.x*fireTravel,travel.y*fireTravel,travel.z*fireTravel).translate(p);
            var angle=bone.grab*grab+bone.fire*fire*(1-grab)+extraRotations.getOrDefault(bone.name,0f);
            values.put(bone.name,translation.rotate(angle,bone.axis).translate(-p.x,-p.y,-p.z));
        }
        return new Pose(values,sockets);
    }

    public static final class Pose {
        private final Map<String,Matrix4f> matrices;
        /**
         * Normal matrices, the inverse transpose of each bone's upper 3×3, are computed on first
         * use and cached per bone.
         */
        private final Map<String,org.joml.Matrix3f> normals=new HashMap<>();
        private final Map<String,Socket> sockets;
        private Pose(Map<String,Matrix4f> matrices,Map<String,Socket> sockets){this.matrices=matrices;this.sockets=sockets;}
        private org.joml.Matrix3f normal(String bone){return normals.computeIfAbsent(bone,b->new org.joml.Matrix3f(matrices.get(b)).invert().transpose());}
        /**
         * The empty root name changes nothing on the stack.
         */
        public void apply(String bone, PoseStack matrices) { if(bone.isEmpty()) return; var matrix=this.matrices.get(bone); matrices.mulPose(matrix); }
        public Vec3 point(String bone,Vec3 source){var v=matrices.get(bone).transformPosition(new Vector3f((float)source.x,(float)source.y,(float)source.z));return new Vec3(v.x,v.y,v.z);}
        /**
         * Both vectors are changed in place, and the normal is renormalized after the transform.
         */
        public void transform(String bone,Vector3f position,Vector3f normal){matrices.get(bone).transformPosition(position);this.normal(bone).transform(normal).normalize();}
        /**
         * Writes 28 floats per bone: the 4×4 matrix as JOML's mCR getters, column by column, then
         * three normal-matrix columns each padded with 0 to four floats.
         */
        void palette(String bone,FloatBuffer output){var v=matrices.get(bone);var n=normal(bone);output.put(v.m00()).put(v.m01()).put(v.m02()).put(v.m03()).put(v.m10()).put(v.m11()).put(v.m12()).put(v.m13()).put(v.m20()).put(v.m21()).put(v.m22()).put(v.m23()).put(v.m30()).put(v.m31()).put(v.m32()).put(v.m33());output.put(n.m00()).put(n.m01()).put(n.m02()).put(0).put(n.m10()).put(n.m11()).put(n.m12()).put(0).put(n.m20()).put(n.m21()).put(n.m22()).put(0);}
        /**
         * An unknown socket gives an empty Optional; otherwise its stored position is carried
         * through its bone's matrix.
         */
        public Optional<Vec3> socket(String name) { var socket=sockets.get(name); if(socket==null) return Optional.empty(); var source=socket.position; return Optional.of(point(socket.bone,new Vec3(source.x,source.y,source.z))); }
    }
}
