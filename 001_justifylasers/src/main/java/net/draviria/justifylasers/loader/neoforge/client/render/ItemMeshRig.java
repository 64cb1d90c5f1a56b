/*
 * Parses a JSON mesh description into a joint list, named sockets and optional keyframe tracks,
 * rejecting any input that breaks its budgets or ordering rules. It then builds
 * immutable-by-convention Pose objects that map each joint name, plus the root name "", to a
 * Matrix4f. A Pose can come from grab/fire articulation, from sampled tracks or from caller
 * transforms. Every editing method (blend, turn, overlay, look) returns a new Pose carrying the
 * rig's shared socket map. Parents must be declared before their children, so one forward pass
 * over `bones` always finds each parent's matrix already built.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ItemMeshRig {

/**
 * Angles are radians for JOML rotate; `axis` is stored normalized and `fireTranslation` is a
 * travel vector later scaled by the opening factor.
 */
private record Bone(String name, String parent, Vector3f pivot, Vector3f axis,
	float grab, float fire, Vector3f fireTranslation) {}

private record Socket(String bone, Vector3f position) {}
private final List<Bone> bones = new ArrayList<>();
private final Map<String, Socket> sockets = new LinkedHashMap<>();
private final Set<String> names = new HashSet<>();
/**
 * Ancestry used by turn and overlay to find descendants; it defaults to `parent` but may name a
 * different joint and is not checked against `names`.
 */
private final Map<String, String> sourceParents = new HashMap<>();
/**
 * Pose at grab 0 and fire 0, built once at the end of the constructor and returned by pose and
 * animated.
 */
private final Pose rest;

private record Key(float time, Quaternionf rotation, Vector3f translation) {}

private final Map<String, List<Key>> animation = new LinkedHashMap<>();
private double duration;

public ItemMeshRig(JsonObject mesh) {
	if (mesh.has("bones")) {
		for (var entry : mesh.getAsJsonObject("bones").entrySet()) {
			// The joint budget is 256 if "character", else 160 if "assembly", else 96 if
			// "articulated", else 64; it is checked before adding, so the 65th bone of a plain
			// mesh throws.
			if (bones.size() >= (mesh.has("character") && mesh.get("character").getAsBoolean()
				? 256 : mesh.has("assembly") && mesh.get("assembly").getAsBoolean()
				? 160 : mesh.has("articulated") && mesh.get("articulated").getAsBoolean() ? 96 : 64)) {
				throw new IllegalArgumentException("Item joint budget exceeded");
			}
			JsonObject json = entry.getValue().getAsJsonObject();
			String parent = json.has("parent") ? json.get("parent").getAsString() : "";
			// `names` holds only bones already read, so a parent listed later in the JSON object
			// is rejected.
			if (!parent.isEmpty() && !names.contains(parent)) {
				throw new IllegalArgumentException("Joint parent must precede child: " + parent);
			}
			Vector3f axis = vector(json, "axis");
			// A zero axis could not be normalized below.
			if (axis.lengthSquared() < 1.0E-8F) {
				throw new IllegalArgumentException("Empty joint axis");
			}
			float grab = json.get("grab").getAsFloat();
			float fire = json.get("fire").getAsFloat();
			if (!Float.isFinite(grab) || !Float.isFinite(fire)) {
				throw new IllegalArgumentException("Invalid joint angle");
			}
			Vector3f translation = json.has("fireTranslation")
				? vector(json, "fireTranslation") : new Vector3f();
			// Compares squared length, so travel of exactly one unit, e.g. (0.6, 0.8, 0), still
			// passes.
			if (translation.lengthSquared() > 1.0F) {
				throw new IllegalArgumentException("Item joint travel budget exceeded");
			}
			bones.add(new Bone(entry.getKey(), parent, vector(json, "pivot"),
				axis.normalize(), grab, fire, translation));
			names.add(entry.getKey());
			sourceParents.put(entry.getKey(),
				json.has("sourceParent") ? json.get("sourceParent").getAsString() : parent);
		}
	}
	if (mesh.has("sockets")) {
		for (var entry : mesh.getAsJsonObject("sockets").entrySet()) {
			if (sockets.size() >= 64) throw new IllegalArgumentException("Item socket budget exceeded");
			JsonObject json = entry.getValue().getAsJsonObject();
			String bone = json.has("bone") ? json.get("bone").getAsString() : "";
			// hasBone accepts "", so a socket without "bone" hangs off the root matrix.
			if (!hasBone(bone)) throw new IllegalArgumentException("Unknown socket joint: " + bone);
			sockets.put(entry.getKey(), new Socket(bone, vector(json, "position")));
		}
	}
	if (mesh.has("animation")) {
		JsonObject clip = mesh.getAsJsonObject("animation");
		duration = clip.get("duration").getAsDouble();
		if (!Double.isFinite(duration) || duration <= 0 || duration > 120) {
			throw new IllegalArgumentException("Invalid animation duration");
		}
		for (var track : clip.getAsJsonObject("tracks").entrySet()) {
			if (!names.contains(track.getKey())) throw new IllegalArgumentException("Unknown animated bone");
			ArrayList<Key> keys = new ArrayList<>();
			// Starting at -1 lets a first key at time 0 pass the strictly-increasing check.
			float previous = -1;
			for (JsonElement value : track.getValue().getAsJsonArray()) {
				if (keys.size() >= 1024) throw new IllegalArgumentException("Animation key budget exceeded");
				JsonArray row = value.getAsJsonArray();
				// Row layout: time, quaternion x y z w, translation x y z.
				if (row.size() != 8) throw new IllegalArgumentException("Invalid rigid key");
				float[] k = new float[8];
				for (int i = 0; i < 8; i++) {
					k[i] = row.get(i).getAsFloat();
					if (!Float.isFinite(k[i])) throw new IllegalArgumentException("Nonfinite animation key");
				}
				if (k[0] <= previous || k[0] > duration + 1.0E-4) {
					throw new IllegalArgumentException("Unordered animation key");
				}
				Quaternionf q = new Quaternionf(k[1], k[2], k[3], k[4]);
				if (q.lengthSquared() < 1.0E-8F) throw new IllegalArgumentException("Empty animation rotation");
				keys.add(new Key(k[0], q.normalize(), new Vector3f(k[5], k[6], k[7])));
				previous = k[0];
			}
			// Two keys starting at zero guarantee animated always has a bracketing pair for any
			// wrapped time.
			if (keys.size() < 2 || keys.get(0).time != 0)
				throw new IllegalArgumentException("Animation must start at zero");
			animation.put(track.getKey(), List.copyOf(keys));
		}
	}
	// Must run after all bones are read, since sample walks the full list.
	rest = sample(0, 0);
}

private static Vector3f vector(JsonObject json, String key) {
	JsonArray a = json.getAsJsonArray(key);
	if (a == null || a.size() != 3) throw new IllegalArgumentException("Expected vector: " + key);
	Vector3f v = new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
	if (!v.isFinite()) throw new IllegalArgumentException("Nonfinite vector");
	return v;
}

public boolean hasBone(String name) {
	return name.isEmpty() || names.contains(name);
}

/**
 * Bones absent from `transforms` get identity, and extra entries are ignored; each matrix is
 * copied.
 */
public Pose fromTransforms(Map<String, Matrix4f> transforms) {
	HashMap<String, Matrix4f> matrices = new HashMap<>();
	matrices.put("", new Matrix4f());
	for (Bone bone : bones) {
		matrices.put(bone.name, new Matrix4f(transforms.getOrDefault(bone.name, new Matrix4f())));
	}
	return new Pose(matrices, sockets);
}

/**
 * Decomposes each joint into translation and normalized rotation, lerps and slerps them, and
 * rebuilds the matrix, so any scale is dropped. Both poses must contain every bone, and the root
 * is reset to identity.
 */
public Pose blend(Pose from, Pose to, float amount) {
	float t = Math.max(0, Math.min(1, amount));
	HashMap<String, Matrix4f> matrices = new HashMap<>();
	matrices.put("", new Matrix4f());
	for (Bone bone : bones) {
		Matrix4f a = from.matrices.get(bone.name);
		Matrix4f b = to.matrices.get(bone.name);
		Vector3f translation = a.getTranslation(new Vector3f()).lerp(b.getTranslation(new Vector3f()), t);
		Quaternionf rotation = a.getNormalizedRotation(new Quaternionf())
			.slerp(b.getNormalizedRotation(new Quaternionf()), t);
		matrices.put(bone.name, new Matrix4f().translation(translation).rotate(rotation));
	}
	return new Pose(matrices, sockets);
}

/**
 * Pre-multiplies the joint and every descendant (found through sourceParents) by a rotation about
 * the joint's pivot in pose space. The axis is given in the joint's local frame. Non-finite or
 * near-zero angles and unknown joints return `source` itself.
 */
public Pose turn(Pose source, String joint, Vector3f axis, float angle) {
	if (!Float.isFinite(angle) || Math.abs(angle) < 1.0E-6 || !names.contains(joint)) return source;
	Bone bone = bones.stream().filter(b -> b.name.equals(joint)).findFirst().orElseThrow();
	Matrix4f transform = source.matrices.get(joint);
	Vector3f pivot = transform.transformPosition(new Vector3f(bone.pivot));
	Vector3f direction = transform.transformDirection(new Vector3f(axis)).normalize();
	// Translate, rotate, translate back: a rotation about `pivot` rather than the origin.
	Matrix4f rotation = new Matrix4f().translate(pivot).rotate(angle, direction).translate(-pivot.x, -pivot.y, -pivot.z);
	HashMap<String, Matrix4f> matrices = new HashMap<>(source.matrices);
	for (Bone child : bones) {
		String parent = child.name;
		// The walk starts at the child itself, so the turned joint is included. The depth cap ends
		// the walk if sourceParents forms a cycle.
		for (int depth = 0; depth <= bones.size() && !parent.isEmpty(); depth++) {
			if (parent.equals(joint)) {
				matrices.put(child.name, new Matrix4f(rotation).mul(source.matrices.get(child.name)));
				break;
			}
			parent = sourceParents.getOrDefault(parent, "");
		}
	}
	return new Pose(matrices, sockets);
}

/**
 * Takes the axis in pose space and maps it into joint-local space by the inverse, so turn's
 * transformDirection maps it back.
 */
public Pose turnWorld(Pose source, String joint, Vector3f axis, float angle) {
	Matrix4f transform = source.matrices.get(joint);
	if (transform == null) return source;
	return turn(source, joint, new Matrix4f(transform).invert().transformDirection(new Vector3f(axis)), angle);
}

/**
 * Each bone whose ancestor chain (itself included) hits a name in `roots` takes the matrix from
 * `detail`; other bones keep `source`'s.
 */
public Pose overlay(Pose source, Pose detail, Set<String> roots) {
	HashMap<String, Matrix4f> matrices = new HashMap<>(source.matrices);
	for (Bone bone : bones) {
		String parent = bone.name;
		for (int depth = 0; depth <= bones.size() && !parent.isEmpty(); depth++) {
			if (roots.contains(parent)) {
				matrices.put(bone.name, detail.matrices.get(bone.name));
				break;
			}
			parent = sourceParents.getOrDefault(parent, "");
		}
	}
	return new Pose(matrices, sockets);
}

public Pose look(Pose source, String joint, Vector3f forward, Vector3f target) {
	return look(source, joint, joint, forward, target);
}

/**
 * Rotates `joint` so that `opticalBone`'s local `forward`, in pose space, points along `target`.
 * For example, direction (0,0,1) and target (1,0,0) give cosine 0, axis (0,1,0) and a turn of π/2.
 */
public Pose look(Pose source, String joint, String opticalBone, Vector3f forward, Vector3f target) {
	if (!names.contains(joint) || !names.contains(opticalBone)) return source;
	Matrix4f transform = source.matrices.get(joint);
	Vector3f direction = source.matrices.get(opticalBone).transformDirection(new Vector3f(forward)).normalize();
	Vector3f desired = new Vector3f(target).normalize();
	float cosine = Math.max(-1, Math.min(1, direction.dot(desired)));
	if (cosine > 0.999999F) return source;
	Vector3f axis = direction.cross(desired, new Vector3f());
	// Opposite vectors give a zero cross product, so fall back to crossing with +Y, then to +X.
	if (axis.lengthSquared() < 1.0E-8) axis = direction.cross(new Vector3f(0, 1, 0), new Vector3f());
	if (axis.lengthSquared() < 1.0E-8) axis.set(1, 0, 0);
	// The axis is converted to joint-local because turn maps it back to pose space.
	Vector3f local = new Matrix4f(transform).invert().transformDirection(axis.normalize());
	return turn(source, joint, local, (float) Math.acos(cosine));
}

/**
 * The shared cached rest pose is returned only for exact zeros.
 */
public Pose pose(float grab, float fire) {
	return grab == 0 && fire == 0 ? rest : sample(grab, fire);
}

/**
 * Aims first, then rolls about the target axis so the eye's `authoredUp`, projected onto the plane
 * normal to the target, lines up with world +Y projected the same way.
 */
public Pose lookUpright(Pose source, String joint, String eye,
		Vector3f forward, Vector3f authoredUp, Vector3f target) {
	Pose aimed = look(source, joint, eye, forward, target);
	Vector3f axis = new Vector3f(target).normalize();
	Vector3f up = aimed.matrices.get(eye).transformDirection(new Vector3f(authoredUp));
	// Removes the component along the axis, leaving the projection onto the perpendicular plane.
	up.sub(new Vector3f(axis).mul(up.dot(axis)));
	Vector3f desired = new Vector3f(0, 1, 0);
	desired.sub(new Vector3f(axis).mul(desired.dot(axis)));
	// A target near vertical leaves no usable +Y projection, so only the aim is kept.
	if (up.lengthSquared() < 1.0E-6 || desired.lengthSquared() < 1.0E-6) return aimed;
	up.normalize();
	desired.normalize();
	// Signed angle from up to desired about the axis: the sine term is from the triple product,
	// the cosine from the dot product.
	float roll = (float) Math.atan2(axis.dot(up.cross(desired, new Vector3f())), up.dot(desired));
	Vector3f local = new Matrix4f(aimed.matrices.get(joint)).invert().transformDirection(axis);
	return turn(aimed, joint, local, roll);
}

/**
 * Without tracks, grab cycles through [0,1) using the fractional part of the phase; e.g. one and a
 * half periods gives grab 0.5. Non-finite time returns the rest pose.
 */
public Pose animated(double seconds) {
	if (!Double.isFinite(seconds)) return rest;
	if (animation.isEmpty()) {
		double phase = seconds / 6.291666666666667;
		return pose((float) (phase - Math.floor(phase)), 0);
	}
	// Floor-based wrap also maps negative time into [0, duration); e.g. duration 2 and seconds
	// -0.5 give 1.5.
	float time = (float) (seconds - Math.floor(seconds / duration) * duration);
	HashMap<String, Matrix4f> matrices = new HashMap<>();
	matrices.put("", new Matrix4f());
	for (Bone bone : bones) {
		List<Key> keys = animation.get(bone.name);
		// Untracked bones get identity, and tracked matrices are used as is, with no parent
		// composition.
		if (keys == null) {
			matrices.put(bone.name, new Matrix4f());
			continue;
		}
		// Binary search keeps keys[low].time ≤ time < keys[high].time. For keys at 0, 1, 2 and
		// time 1.5, it ends with low 1, high 2 and mix 0.5. Times past the last key clamp mix to
		// 1.
		int low = 0;
		int high = keys.size() - 1;
		while (high - low > 1) {
			int mid = (low + high) >>> 1;
			if (keys.get(mid).time <= time) low = mid;
			else high = mid;
		}
		Key a = keys.get(low);
		Key b = keys.get(high);
		float mix = Math.max(0, Math.min(1, (time - a.time) / (b.time - a.time)));
		Vector3f translation = new Vector3f(a.translation).lerp(b.translation, mix);
		Quaternionf rotation = new Quaternionf(a.rotation).slerp(b.rotation, mix);
		matrices.put(bone.name, new Matrix4f().translation(translation).rotate(rotation));
	}
	return new Pose(matrices, sockets);
}

/**
 * Rest-style sampling: no extra angles and identity attachment.
 */
private Pose sample(float grab, float fire) {
	return articulated(grab, fire, Map.of(), new Matrix4f());
}

public Pose articulated(float grab, float fire, Map<String, Float> angles, Matrix4f attachment) {
	return articulated(grab, fire, angles, attachment, Map.of());
}

/**
 * Each bone is its parent's matrix, then travel, then rotation about the pivot. The angle is
 * bone.grab·grab + bone.fire·fire·(1−grab) + any extra angle, so grabbing suppresses firing; grab
 * 0.5 and fire 1 give 0.5·grab + 0.5·fire. The opening defaults to that same fire·(1−grab) factor
 * unless `openings` overrides it.
 */
public Pose articulated(float grab, float fire, Map<String, Float> angles,
		Matrix4f attachment, Map<String, Float> openings) {
	grab = Math.max(0, Math.min(1, grab));
	fire = Math.max(0, Math.min(1, fire));
	HashMap<String, Matrix4f> matrices = new HashMap<>();
	// Parentless bones compose onto `attachment` through the root entry.
	matrices.put("", new Matrix4f(attachment));
	for (Bone bone : bones) {
		Vector3f p = bone.pivot;
		float firing = fire * (1 - grab);
		Vector3f travel = bone.fireTranslation;
		float opening = Math.max(0, Math.min(1,
			openings.getOrDefault(bone.name, firing)));
		Matrix4f matrix = new Matrix4f(matrices.get(bone.parent))
			.translate(travel.x * opening, travel.y * opening, travel.z * opening)
			.translate(p).rotate(bone.grab * grab + bone.fire * fire * (1 - grab)
				+ angles.getOrDefault(bone.name, 0f), bone.axis).translate(-p.x, -p.y, -p.z);
		matrices.put(bone.name, matrix);
	}
	return new Pose(matrices, sockets);
}

/**
 * Holds the given matrix map without copying it; the sockets map is shared with the rig.
 */
public static final class Pose {
private final Map<String, Matrix4f> matrices;
/**
 * Per-bone inverse-transpose cache, filled lazily, so a Pose's matrices must not change after
 * first use.
 */
private final Map<String, Matrix3f> normals = new HashMap<>();
private final Map<String, Socket> sockets;
private Pose(Map<String, Matrix4f> matrices, Map<String, Socket> sockets) {
	this.matrices = matrices;
	this.sockets = sockets;
}

private Matrix3f normal(String bone) {
	return normals.computeIfAbsent(bone, key -> new Matrix3f(matrices.get(key)).invert().transpose());
}
public void apply(String bone, PoseStack stack) {
	// The root is skipped, so apply never multiplies in the attachment matrix.
	if (bone.isEmpty()) return;
	Matrix4f matrix = matrices.get(bone);
	stack.mulPose(matrix);
}
public Vec3 point(String bone, Vec3 point) {
	Vector3f v = matrices.get(bone).transformPosition(new Vector3f((float) point.x, (float) point.y, (float) point.z));
	return new Vec3(v.x, v.y, v.z);
}

/**
 * Mutates both arguments in place and renormalizes the normal.
 */
public void transform(String bone, Vector3f point, Vector3f normal) {
	matrices.get(bone).transformPosition(point);
	normal(bone).transform(normal).normalize();
}

/** Packs a column-major bone matrix and its normal matrix. */
void palette(String bone, FloatBuffer out) {
	// Writes 28 floats, 16 for the matrix and 12 for the padded normal matrix, so the buffer needs
	// that much room.
	Matrix4f m = matrices.get(bone);
	Matrix3f n = normal(bone);
	out.put(m.m00()).put(m.m01()).put(m.m02()).put(m.m03())
		.put(m.m10()).put(m.m11()).put(m.m12()).put(m.m13())
		.put(m.m20()).put(m.m21()).put(m.m22()).put(m.m23())
		.put(m.m30()).put(m.m31()).put(m.m32()).put(m.m33());
	// Normal matrix columns, each padded to four floats.
	out.put(n.m00()).put(n.m01()).put(n.m02()).put(0)
		.put(n.m10()).put(n.m11()).put(n.m12()).put(0)
		.put(n.m20()).put(n.m21()).put(n.m22()).put(0);
}

/**
 * The socket position is in its bone's local space; unknown names give an empty Optional.
 */
public Optional<Vec3> socket(String name) {
	Socket socket = sockets.get(name);
	if (socket == null) return Optional.empty();
	Vector3f p = socket.position;
	return Optional.of(point(socket.bone, new Vec3(p.x, p.y, p.z)));
}
}
}
