/*
 * Draws portal laser emitters, receivers and relays from their item meshes. register binds the
 * item model path of each device and of the reflection cube, and renderItem draws a held or
 * inventory stack with a depth shift. render draws a placed block turned to its FACING, with the
 * opaque pass first and translucent materials queued to OpticalMeshRenderer. Lit receivers also
 * get an emissive ring and a core drawn by CubeCoreRenderer in world space.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.draviria.justifylasers.loader.forge.block.LaserEmitterBlock;
import net.draviria.justifylasers.loader.forge.block.LaserReceiverBlock;
import net.draviria.justifylasers.loader.forge.block.PortalLaserEmitterBlock;
import net.draviria.justifylasers.loader.forge.block.PortalLaserReceiverBlock;
import net.draviria.justifylasers.loader.forge.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Renderer for portal laser emitters, receivers and relays. */
public final class PortalLaserRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
  public PortalLaserRenderer(BlockEntityRendererProvider.Context ignored) {}
  public static boolean isDevice(ItemStack stack) { return stack.getItem() instanceof BlockItem item
      && (item.getBlock() instanceof PortalLaserEmitterBlock || item.getBlock() instanceof PortalLaserReceiverBlock); }
  /**
   * The stack must hold an emitter or receiver block item, as isDevice checks; any other stack
   * makes the casts throw.
   */
  public static void renderItem(ItemStack stack, PoseStack matrices, MultiBufferSource consumers, int light, int overlay) {
    var block = ((BlockItem) stack.getItem()).getBlock();
    // Depth picks an offset per kind, e.g. an emitter moves by .5 - .8255 = -.3255 along z.
    var depth = block instanceof PortalLaserEmitterBlock ? .8255 : ((PortalLaserReceiverBlock) block).relay ? .7053 : .8823;
    matrices.pushPose();
    try {
      matrices.translate(0, 0, .5 - depth);
      // Inventory/hand rendering uses no rig pose.
      ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, null, -1);
    } finally { matrices.popPose(); }
  }

  public static void register() {
    // The cast fixes the lambda's target type for register; every model resolves under
    // justify_portal_gun as models/item/<block.model>.json, with a white tint.
    for (var block : ModPortals.PORTAL_LASER_EMITTERS)
      ResourceItemMeshes.register(block.asItem(), (Function<ItemStack, ResourceLocation>) stack -> GameVersion.id("justify_portal_gun", "models/item/" + block.model + ".json"), stack -> 0xFFFFFF);
    for (var block : ModPortals.PORTAL_LASER_RECEIVERS)
      ResourceItemMeshes.register(block.asItem(), (Function<ItemStack, ResourceLocation>) stack -> GameVersion.id("justify_portal_gun", "models/item/" + block.model + ".json"), stack -> 0xFFFFFF);
    ResourceItemMeshes.register(ModPortals.REFLECTION_CUBE_ITEM,
        (Function<ItemStack, ResourceLocation>) stack -> GameVersion.id("justify_portal_gun", "models/item/reflection_cube.json"), stack -> 0xFFFFFF);
  }

  @Override public void render(T be, float partialTick, PoseStack matrices, MultiBufferSource consumers, int light, int overlay) {
    var state = be.getBlockState();
    var face = state.getValue(LaserEmitterBlock.FACING);
    // The relay's rig is driven from the live rotor angle of its block entity.
    var stack = new ItemStack(state.getBlock());
    // Default pose; only relays with a LaserReceiverBlockEntity replace it, turning the rotor part
    // about the model z axis by the rotor angle converted to radians.
    var pose = ResourceItemMeshes.pose(stack, 0, 0);
    if (state.getBlock() instanceof PortalLaserReceiverBlock receiver && receiver.relay
        && be instanceof LaserReceiverBlockEntity relay)
      pose = ResourceItemMeshes.rig(GameVersion.id("justify_portal_gun", "models/item/laserrelay.json"))
          .turn(pose, "rotor", new Vector3f(0, 0, 1), (float) Math.toRadians(relay.rotor(partialTick)));
    matrices.pushPose();
    try {
      // Rotation happens about the block centre; NORTH falls to the default case and keeps the
      // model's own orientation.
      matrices.translate(0.5, 0.5, 0.5);
      switch (face) {
        case SOUTH -> matrices.mulPose(Axis.YP.rotationDegrees(180));
        case EAST -> matrices.mulPose(Axis.YP.rotationDegrees(-90));
        case WEST -> matrices.mulPose(Axis.YP.rotationDegrees(90));
        case UP -> matrices.mulPose(Axis.XP.rotationDegrees(90));
        case DOWN -> matrices.mulPose(Axis.XP.rotationDegrees(-90));
        default -> {}
      }
      matrices.translate(-0.5, -0.5, -0.5);
      var opaque = ResourceItemMeshes.MaterialPass.OPAQUE;
      // Opaque materials draw now; translucent ones are queued for OpticalMeshRenderer with the
      // same matrices and pose, and only when the stack has any.
      ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, pose, -1, opaque);
      if (ResourceItemMeshes.hasTranslucentMaterials(stack))
        OpticalMeshRenderer.queue(stack, matrices, light, overlay, pose);
      // Drawn inside the rotated pose, so the ring follows the facing.
      if (state.getBlock() instanceof PortalLaserReceiverBlock receiver
          && state.getValue(LaserReceiverBlock.LIT))
        indicator(receiver.relay, state.getValue(LaserReceiverBlock.COLOR).rgb(), matrices, consumers);
    } finally { matrices.popPose(); }
    // Drawn after popPose, from world coordinates instead of the block's rotated frame.
    if (state.getBlock() instanceof PortalLaserReceiverBlock receiver && state.getValue(LaserReceiverBlock.LIT) && be.getLevel() != null) {
      var depth = receiver.relay ? .62 : .79;
      // The eye sits on the block centre, shifted along the face normal by 0.5 - depth, e.g. -0.29
      // for a receiver.
      var eye = Vec3.atCenterOf(be.getBlockPos()).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5 - depth));
      // Only relays animate, using game time wrapped to 24000 plus partialTick; receivers pass 0.
      var time = receiver.relay ? be.getLevel().getGameTime() % 24_000L + partialTick : 0f;
      CubeCoreRenderer.render(be.getBlockPos(), eye, Vec3.atLowerCornerOf(be.getBlockPos()),
          state.getValue(LaserReceiverBlock.COLOR).rgb(), true, time, receiver.relay ? .6f : .62f, matrices, consumers);
    }
  }

  /**
   * Skipped in the shadow pass; with a shader pack, the shader emission layer replaces the plain
   * solid white texture.
   */
  private static void indicator(boolean relay, int rgb, PoseStack matrices, MultiBufferSource consumers) {
    if (IrisCompatibility.isRenderingShadowPass()) return;
    var layer = IrisCompatibility.isShaderPackInUse() ? LaserRenderLayers.SHADER_EMISSION :
        RenderType.entitySolid(GameVersion.id("minecraft", "textures/misc/white.png"));
    var out = consumers.getBuffer(layer);
    var entry = matrices.last();
    var outer = relay ? .159 : .217;
    var inner = outer - .009;
    var z = relay ? .409 : .808;
    // 64 segments of π/32 close the full circle. Each quad runs inner a, inner b, outer b, outer a
    // in a band .009 wide at a fixed z, full-bright with normal (0, 0, -1).
    for (var i = 0; i < 64; i++) {
      var a = i * Math.PI / 32;
      var b = (i + 1) * Math.PI / 32;
      for (var point : new double[][] {{inner, a}, {inner, b}, {outer, b}, {outer, a}})
        RenderVersion.endVertex(RenderVersion.normal(out.addVertex(entry.pose(), (float) (.5 + Math.cos(point[1]) * point[0]), (float) (.5 + Math.sin(point[1]) * point[0]), (float) z)
            .setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255).setUv(.5f, .5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0), entry.normal(), 0, 0, -1));
    }
  }
}
