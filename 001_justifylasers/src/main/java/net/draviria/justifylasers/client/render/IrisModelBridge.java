/*
 * Draws resident model geometry through Iris shader programs by reaching Iris state through
 * reflection and setting GL uniforms directly. A draw takes a snapshot from instance, becomes
 * current through begin, then programBound (run when an owner's shader is bound) uploads it into
 * cached uniform locations and binds the skinning buffers, and finish clears the flags and
 * restores GL bindings. All draw state lives in static fields, so only one draw can be in flight
 * and calls must run in begin, programBound, finish order without nesting. clear tears down the
 * cache and textures.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;

public final class IrisModelBridge {
	/**
	 * Nested holder whose static block runs on first use; any Iris class or member that cannot be
	 * found makes that initialisation fail with an IllegalStateException cause.
	 */
	private static final class Support {
		static final Field renderingLevel;
		static final VertexFormat entityFormat;
		static final Object captured;
		static final Method entityId;
		static final Method blockId;
		static final Method itemId;

		static {
			try {
				renderingLevel = Class.forName("net.irisshaders.iris.vertices.ImmediateState")
					.getField("isRenderingLevel");
				entityFormat = (VertexFormat) Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats")
					.getField("ENTITY")
					.get(null);
				var type = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
				captured = type.getField("INSTANCE").get(null);
				entityId = type.getMethod("getCurrentRenderedEntity");
				blockId = type.getMethod("getCurrentRenderedBlockEntity");
				itemId = type.getMethod("getCurrentRenderedItem");
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException("Cannot initialize Iris resident geometry", failure);
			}
		}
	}

	public record MaterialIds(int entity, int block, int item) {
	}

	record Instance(
		Matrix4f pose,
		Matrix3f normal,
		int color,
		int light,
		int overlay,
		AABB clip,
		GpuSkinning.PreparedSkin skin,
		MaterialIds ids
	) {
	}

	/**
	 * Uniform locations cached per owner object; weak keys let an owner be collected without being
	 * removed here.
	 */
	private static final Map<Object, Uniforms> PROGRAMS = new WeakHashMap<>();

	/**
	 * The draw between begin and finish; programBound uploads it and finish clears it.
	 */
	private static Instance current;
	private static Uniforms bound;
	/**
	 * First of two consecutive texture units reserved for skinning; -1 until first computed.
	 */
	private static int firstUnit = -1;
	private static int weightsTexture;
	private static int bonesTexture;
	private static int oldActive;
	private static int oldWeights;
	private static int oldBones;
	/**
	 * Bit i is set when GL_CLIP_DISTANCE0 + i was already enabled, so finish disables only the
	 * planes this class turned on.
	 */
	private static int oldClips;
	private static boolean texturesBound;
	public static long draws;
	public static long skinDraws;

	private static final class Uniforms {
		final int program;
		final int active;
		final int model;
		final int normal;
		final int tint;
		final int light;
		final int overlay;
		final int entity;
		final int box;
		final int boxMin;
		final int boxMax;
		final int skin;
		final int offset;
		final int weights;
		final int bones;

		Uniforms(int program) {
			this.program = program;
			active = at("jl_ModelActive");
			model = at("jl_ModelMatrix");
			normal = at("jl_NormalMatrix");
			tint = at("jl_Tint");
			light = at("jl_LightUV");
			overlay = at("jl_OverlayUV");
			entity = at("jl_Entity");
			box = at("jl_BoxActive");
			boxMin = at("jl_BoxMin");
			boxMax = at("jl_BoxMax");
			skin = at("jl_SkinActive");
			offset = at("jl_SkinOffset");
			weights = at("jl_SkinWeights");
			bones = at("jl_SkinBones");
		}

		private int at(String name) {
			return GL20.glGetUniformLocation(program, name);
		}
	}

	public static VertexFormat format() {
		return Support.entityFormat;
	}

	public static boolean renderingLevel() {
		if (!IrisCompatibility.isShaderPackInUse()) return false;
		try {
			return Support.renderingLevel.getBoolean(null);
		} catch (IllegalAccessException failure) {
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * Forces the Iris level flag on only while the static mesh is built; finally restores the
	 * earlier value even if the bake callback throws.
	 */
	static GpuMesh bake(PrimitiveTopology topology, Consumer<VertexConsumer> bake) {
		try {
			boolean previous = Support.renderingLevel.getBoolean(null);
			Support.renderingLevel.setBoolean(null, true);
			try {
				return RenderVersion.staticMesh(DefaultVertexFormat.ENTITY, topology, bake);
			} finally {
				Support.renderingLevel.setBoolean(null, previous);
			}
		} catch (IllegalAccessException failure) {
			throw new IllegalStateException(failure);
		}
	}

	static MaterialIds materialIds() {
		// Without a selected shader pack the ids are all zero and Iris is not queried.
		if (!IrisCompatibility.isShaderPackSelected()) return new MaterialIds(0, 0, 0);
		try {
			return new MaterialIds(
				(Integer) Support.entityId.invoke(Support.captured),
				(Integer) Support.blockId.invoke(Support.captured),
				(Integer) Support.itemId.invoke(Support.captured)
			);
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Cannot read Iris material identity", failure);
		}
	}

	static Instance instance(
		PoseStack.Pose pose,
		int color,
		int light,
		int overlay,
		AABB clip,
		GpuSkinning.PreparedSkin skin,
		MaterialIds ids
	) {
		// Matrices are copied, so later changes to the PoseStack do not reach the stored instance.
		return new Instance(
			new Matrix4f(pose.pose()),
			new Matrix3f(pose.normal()),
			color,
			light,
			overlay,
			clip,
			skin,
			ids
		);
	}

	static void begin(Instance instance) {
		// All draw state is static, so finish must run before the next begin.
		if (current != null) throw new IllegalStateException("Nested Iris model draw");
		current = instance;
	}

	public static void programBound(Object owner) {
		var program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		if (program <= 0) return;
		// Locations are rebuilt whenever the owner's cached entry belongs to a different GL
		// program id than the one now bound.
		var u = PROGRAMS.get(owner);
		if (u == null || u.program != program) {
			u = new Uniforms(program);
			PROGRAMS.put(owner, u);
		}
		if (u.weights >= 0 || u.bones >= 0) {
			// The skinning buffers use the last two combined texture units
			if (firstUnit < 0) firstUnit = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS) - 2;
			// With 192 combined units firstUnit is 190, so weights samples unit 190 and bones 191;
			// a missing sampler has location -1, which GL ignores.
			GL20.glUniform1i(u.weights, firstUnit);
			GL20.glUniform1i(u.bones, firstUnit + 1);
		}
		// A program without jl_ModelActive cannot take resident draws: fatal while a draw is
		// current, otherwise skipped.
		if (u.active < 0) {
			if (current != null) throw new IllegalStateException("Iris model shader has no resident transform");
			return;
		}
		// Flags are written even with no current draw, so a program reused for ordinary geometry
		// has them off.
		GL20.glUniform1i(u.active, current == null ? 0 : 1);
		GL20.glUniform1i(u.skin, current != null && current.skin != null ? 1 : 0);
		GL20.glUniform1i(u.box, current != null && current.clip != null ? 1 : 0);
		if (current == null) return;

		bound = u;
		var model = current;
		try (var stack = MemoryStack.stackPush()) {
			GL20.glUniformMatrix4fv(u.model, false, model.pose.get(stack.mallocFloat(16)));
			GL20.glUniformMatrix3fv(u.normal, false, model.normal.get(stack.mallocFloat(9)));
		}

		// Only RGB comes from color and alpha is fixed at 1; 0xFF8040 becomes (1.0, 0.502, 0.251,
		// 1.0).
		GL20.glUniform4f(
			u.tint,
			((model.color >> 16) & 0xFF) / 255.0F,
			((model.color >> 8) & 0xFF) / 255.0F,
			(model.color & 0xFF) / 255.0F,
			1.0F
		);
		// Packed light and overlay split into low and high 16 bits; light 0x00F000F0 gives (240,
		// 240).
		GL20.glUniform2i(u.light, model.light & 0xFFFF, model.light >>> 16);
		GL20.glUniform2i(u.overlay, model.overlay & 0xFFFF, model.overlay >>> 16);
		GL20.glUniform3i(u.entity, model.ids.entity, model.ids.block, model.ids.item);
		if (model.clip != null) {
			GL20.glUniform3f(
				u.boxMin,
				(float) model.clip.minX,
				(float) model.clip.minY,
				(float) model.clip.minZ
			);
			GL20.glUniform3f(
				u.boxMax,
				(float) model.clip.maxX,
				(float) model.clip.maxY,
				(float) model.clip.maxZ
			);
			oldClips = 0;
			// Enables clip distances 1 through 6 for the box, recording which were already on.
			for (int i = 1; i <= 6; i++) {
				var plane = GL30.GL_CLIP_DISTANCE0 + i;
				if (GL11.glIsEnabled(plane)) oldClips |= 1 << i;
				else GL11.glEnable(plane);
			}
		}

		if (model.skin != null) {
			// Both texture names are created together on the first skinned draw and reused until
			// clear.
			if (weightsTexture == 0) {
				weightsTexture = GL11.glGenTextures();
				bonesTexture = GL11.glGenTextures();
			}
			if (firstUnit < 0) firstUnit = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS) - 2;
			// The active unit and each reserved unit's previous buffer-texture binding are saved
			// so finish can restore them.
			oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit);
			oldWeights = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
			GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, weightsTexture);
			// Exposes the skin's weights buffer as RGBA32F texels; the palette is attached to the
			// next unit the same way.
			GL31.glTexBuffer(
				GL31.GL_TEXTURE_BUFFER,
				GL30.GL_RGBA32F,
				((GlBuffer) (Object) model.skin.weights()).handle()
			);
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit + 1);
			oldBones = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
			GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, bonesTexture);
			GL31.glTexBuffer(
				GL31.GL_TEXTURE_BUFFER,
				GL30.GL_RGBA32F,
				((GlBuffer) (Object) model.skin.palette()).handle()
			);
			GL13.glActiveTexture(oldActive);
			texturesBound = true;
			GL20.glUniform1i(u.offset, model.skin.texelOffset());
			skinDraws++;
		}
		draws++;
	}

	static void finish() {
		// bound is set only when programBound ran with a current draw, so current is non-null here
		// as well.
		if (bound != null) {
			GL20.glUniform1i(bound.active, 0);
			GL20.glUniform1i(bound.skin, 0);
			GL20.glUniform1i(bound.box, 0);
			if (current.clip != null) {
				for (int i = 1; i <= 6; i++) {
					if ((oldClips & (1 << i)) == 0) GL11.glDisable(GL30.GL_CLIP_DISTANCE0 + i);
				}
			}
		}
		// Puts back each reserved unit's saved buffer texture and then the saved active unit.
		if (texturesBound) {
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit);
			GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldWeights);
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit + 1);
			GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldBones);
			GL13.glActiveTexture(oldActive);
		}
		current = null;
		bound = null;
		texturesBound = false;
	}

	/**
	 * Ends any in-flight draw, forgets all cached locations and deletes the skinning textures so
	 * they are recreated on next use.
	 */
	static void clear() {
		finish();
		PROGRAMS.clear();
		if (weightsTexture != 0) {
			GL11.glDeleteTextures(weightsTexture);
			GL11.glDeleteTextures(bonesTexture);
			weightsTexture = bonesTexture = 0;
		}
	}

	private IrisModelBridge() {
	}
}
