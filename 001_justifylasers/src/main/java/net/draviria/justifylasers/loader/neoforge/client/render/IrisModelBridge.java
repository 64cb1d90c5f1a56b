/*
 * Carries per-draw model state from the mod's renderers into Iris shader programs, for geometry
 * baked once and redrawn under a shader pack. A draw goes through begin(instance), then
 * programBound(owner) each time a program is bound, then finish(). programBound reads uniform
 * locations cached per owner and uploads the pending instance's matrices, tint, light, overlay,
 * material ids, clip box and skinning buffers. finish puts back the GL state that programBound
 * changed and clears the pending instance. All of this lives in static fields, so only one draw
 * can be pending at a time.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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

import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;

/** Resident geometry and the small per-draw state handed to Iris' model shaders. */
public final class IrisModelBridge {
  /**
   * Holds the reflective handles into Iris, looked up the first time any member is touched. If a
   * lookup fails, the IllegalStateException escapes the static initializer, so the first access
   * fails with ExceptionInInitializerError and later ones with NoClassDefFoundError.
   */
  private static final class Support {
    static final Field renderingLevel;
    static final VertexFormat entityFormat;
    static final Object captured;
    static final Method entityId, blockId, itemId;
    static {
      try {
        renderingLevel = Class.forName("net.irisshaders.iris.vertices.ImmediateState").getField("isRenderingLevel");
        entityFormat = (VertexFormat) Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats")
            .getField("ENTITY").get(null);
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
  /** Entity, block entity and item ids captured from Iris' rendering state. */
  public record MaterialIds(int entity, int block, int item) {}
  record Instance(
      Matrix4f pose, Matrix3f normal, int color, int light, int overlay,
      AABB clip, GpuSkinning.PreparedSkin skin, MaterialIds ids) {}

  /**
   * Keyed weakly by the owner passed to programBound, so an entry goes away once its owner is
   * garbage-collected.
   */
  private static final Map<Object, Uniforms> PROGRAMS = new WeakHashMap<>();
  private static Instance current;
  private static Uniforms bound;
  /**
   * Stays -1 until the first skinned program or skinned draw asks for the texture-unit limit.
   */
  private static int firstUnit = -1;
  private static int weightsTexture, bonesTexture;
  private static int oldActive, oldWeights, oldBones, oldClips;
  private static boolean texturesBound;
  /**
   * Running counts of uploads in programBound, the second only for instances that carry a skin.
   */
  public static long draws, skinDraws;

  public static VertexFormat format() { return Support.entityFormat; }

  /** Whether a shader pack is in use and Iris is currently rendering the level. */
  public static boolean renderingLevel() {
    // Iris' flag is read only after a shader pack is in use.
    if (!IrisCompatibility.isShaderPackInUse()) return false;
    try { return Support.renderingLevel.getBoolean(null); }
    catch (IllegalAccessException failure) { throw new IllegalStateException(failure); }
  }

  /** Bakes a static mesh with Iris' level-rendering flag forced on for the duration. */
  static GpuMesh bake(com.mojang.blaze3d.PrimitiveTopology topology, Consumer<VertexConsumer> bake) {
    try {
      // The previous value is put back in the finally block, so a bake that throws leaves Iris'
      // flag as it was.
      boolean previous = Support.renderingLevel.getBoolean(null);
      Support.renderingLevel.setBoolean(null, true);
      try {
        return RenderVersion.staticMesh(DefaultVertexFormat.ENTITY, topology, bake);
      } finally {
        Support.renderingLevel.setBoolean(null, previous);
      }
    } catch (IllegalAccessException failure) { throw new IllegalStateException(failure); }
  }

  static MaterialIds materialIds() {
    // Checks whether a pack is selected, not whether one is in use; with none selected every id is
    // zero.
    if (!IrisCompatibility.isShaderPackSelected()) return new MaterialIds(0, 0, 0);
    try {
      return new MaterialIds(
          (Integer) Support.entityId.invoke(Support.captured),
          (Integer) Support.blockId.invoke(Support.captured),
          (Integer) Support.itemId.invoke(Support.captured));
    } catch (ReflectiveOperationException failure) {
      throw new IllegalStateException("Cannot read Iris material identity", failure);
    }
  }

  static Instance instance(
      PoseStack.Pose pose, int color, int light, int overlay,
      AABB clip, GpuSkinning.PreparedSkin skin, MaterialIds ids) {
    // The pose and normal matrices are copied, so later changes to the PoseStack do not alter the
    // instance before it is drawn.
    return new Instance(
        new Matrix4f(pose.pose()), new Matrix3f(pose.normal()),
        color, light, overlay, clip, skin, ids);
  }

  /** Marks the instance for the next draw; nesting is not allowed. */
  static void begin(Instance instance) {
    // current is cleared only by finish() or clear(), so a begin without a matching finish makes
    // the next begin throw.
    if (current != null) throw new IllegalStateException("Nested Iris model draw");
    current = instance;
  }

  /** Uploads the current instance's uniforms and skinning textures to the bound program. */
  public static void programBound(Object owner) {
    int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    // Returns when no program is bound (id 0).
    if (program <= 0) return;
    Uniforms uniforms = PROGRAMS.get(owner);
    // A cached entry is rebuilt when its owner now reports a different program id, because
    // locations belong to one linked program.
    if (uniforms == null || uniforms.program != program) {
      uniforms = new Uniforms(program);
      PROGRAMS.put(owner, uniforms);
    }
    if (uniforms.weights >= 0 || uniforms.bones >= 0) {
      // Use the last two combined texture units for the skinning buffers.
      if (firstUnit < 0) firstUnit = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS) - 2;
      // With 32 combined units, weights use unit 30 and bones unit 31. A location of -1 makes
      // glUniform1i a no-op, so a program that declares only one sampler still works.
      GL20.glUniform1i(uniforms.weights, firstUnit);
      GL20.glUniform1i(uniforms.bones, firstUnit + 1);
    }
    // Programs without jl_ModelActive are tolerated only while no instance is pending.
    if (uniforms.active < 0) {
      if (current != null) throw new IllegalStateException("Iris model shader has no resident transform");
      return;
    }
    GL20.glUniform1i(uniforms.active, current == null ? 0 : 1);
    GL20.glUniform1i(uniforms.skin, current != null && current.skin != null ? 1 : 0);
    GL20.glUniform1i(uniforms.box, current != null && current.clip != null ? 1 : 0);
    if (current == null) return;

    // Set only once an instance is really uploaded; finish() uses it to know which program to
    // reset.
    bound = uniforms;
    var model = current;
    try (MemoryStack stack = MemoryStack.stackPush()) {
      GL20.glUniformMatrix4fv(uniforms.model, false, model.pose.get(stack.mallocFloat(16)));
      GL20.glUniformMatrix3fv(uniforms.normal, false, model.normal.get(stack.mallocFloat(9)));
    }
    // The color is treated as 0xRRGGBB and alpha is forced to 1, so 0xFF8040 becomes (1.0, 0.502,
    // 0.251, 1).
    GL20.glUniform4f(uniforms.tint,
        ((model.color >> 16) & 0xff) / 255f, ((model.color >> 8) & 0xff) / 255f,
        (model.color & 0xff) / 255f, 1f);
    // Packed light and overlay split into their unsigned 16-bit halves.
    GL20.glUniform2i(uniforms.light, model.light & 0xffff, model.light >>> 16);
    // With light 0x00F000F0 the shader gets (240, 240); the overlay is split the same way.
    GL20.glUniform2i(uniforms.overlay, model.overlay & 0xffff, model.overlay >>> 16);
    GL20.glUniform3i(uniforms.entity, model.ids.entity, model.ids.block, model.ids.item);
    if (model.clip != null) {
      GL20.glUniform3f(uniforms.boxMin, (float) model.clip.minX, (float) model.clip.minY, (float) model.clip.minZ);
      GL20.glUniform3f(uniforms.boxMax, (float) model.clip.maxX, (float) model.clip.maxY, (float) model.clip.maxZ);
      // Remember which clip distances were already enabled so finish() only disables ours.
      oldClips = 0;
      // Bit i of oldClips marks that clip plane i was already on; planes 1 through 6 are checked.
      for (int i = 1; i <= 6; i++) {
        int plane = GL30.GL_CLIP_DISTANCE0 + i;
        if (GL11.glIsEnabled(plane)) oldClips |= 1 << i;
        else GL11.glEnable(plane);
      }
    }
    if (model.skin != null) {
      // Both texture names are generated together on the first skinned draw and are reused after
      // that.
      if (weightsTexture == 0) { weightsTexture = GL11.glGenTextures(); bonesTexture = GL11.glGenTextures(); }
      if (firstUnit < 0) firstUnit = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS) - 2;
      // The active unit and each unit's previous buffer binding are saved for finish(), which
      // rebinds them.
      oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit);
      oldWeights = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
      GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, weightsTexture);
      // Each texture is attached as an RGBA32F buffer view over the skin's GPU buffer, so the
      // shader reads weights and bone palette as texels.
      GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, ((GlBuffer) (Object) model.skin.weights()).handle());
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit + 1);
      oldBones = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
      GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, bonesTexture);
      GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, ((GlBuffer) (Object) model.skin.palette()).handle());
      GL13.glActiveTexture(oldActive);
      texturesBound = true;
      // Tells the shader where this skin's data starts inside the shared buffers.
      GL20.glUniform1i(uniforms.offset, model.skin.texelOffset());
      skinDraws++;
    }
    draws++;
  }

  /** Resets the model uniforms, clip distances and texture bindings after the draw. */
  static void finish() {
    if (bound != null) {
      GL20.glUniform1i(bound.active, 0);
      GL20.glUniform1i(bound.skin, 0);
      GL20.glUniform1i(bound.box, 0);
      // current is still set here because bound is only assigned when an instance was pending.
      if (current.clip != null) for (int i = 1; i <= 6; i++) {
        if ((oldClips & 1 << i) == 0) GL11.glDisable(GL30.GL_CLIP_DISTANCE0 + i);
      }
    }
    if (texturesBound) {
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit);
      GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldWeights);
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit + 1);
      GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldBones);
      GL13.glActiveTexture(oldActive);
    }
    // Clearing current lets the next begin succeed.
    current = null;
    bound = null;
    texturesBound = false;
  }

  /** Drops cached programs and deletes the skinning texture handles. */
  static void clear() {
    // Any pending draw is closed first, so no stale instance or binding outlives the deleted
    // textures.
    finish();
    PROGRAMS.clear();
    if (weightsTexture != 0) {
      GL11.glDeleteTextures(weightsTexture);
      GL11.glDeleteTextures(bonesTexture);
      // Zeroing the handles makes the next skinned draw generate fresh textures.
      weightsTexture = bonesTexture = 0;
    }
  }
  /**
   * Uniform locations for one linked program. glGetUniformLocation returns -1 for names the shader
   * lacks, and GL ignores uploads to -1, so a shader pack can declare only the uniforms it uses.
   */
  private static final class Uniforms {
    final int program, active, model, normal, tint, light, overlay, entity;
    final int box, boxMin, boxMax, skin, offset, weights, bones;

    Uniforms(int program) {
      this.program = program;
      active = at("jl_ModelActive"); model = at("jl_ModelMatrix");
      normal = at("jl_NormalMatrix"); tint = at("jl_Tint"); light = at("jl_LightUV");
      overlay = at("jl_OverlayUV"); entity = at("jl_Entity");
      box = at("jl_BoxActive"); boxMin = at("jl_BoxMin"); boxMax = at("jl_BoxMax");
      skin = at("jl_SkinActive"); offset = at("jl_SkinOffset");
      weights = at("jl_SkinWeights"); bones = at("jl_SkinBones");
    }
    private int at(String name) { return GL20.glGetUniformLocation(program, name); }
  }

  private IrisModelBridge() {}
}
