/*
 * Replaces the player model with a character mesh chosen by PlayerCharacter.justifyCharacter() and
 * posed from the player's live state. pose() blends a rest clip with a walk, run or crouch-walk
 * clip by the amount from a per-player CharacterGait. It then adds per-character tweaks, head yaw
 * and pitch, and an airborne knee bend. The result is cached so body() and hands() share one pose
 * for the same tick and partial tick. Both maps are weak-keyed on the entity, and clear() empties
 * them. hands() anchors each held item at the rig's hand sockets, and portal and tag guns go
 * through their own renderers.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.character.PlayerCharacter;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders character meshes using the base player's live posture and movement. */
public final class PlayerCharacterRenderer {
    private record Frame(int character, int age, float delta, ItemMeshRig.Pose pose) {
    }

    /**
     * Holds the last computed pose per player together with the inputs that produced it, so
     * repeated calls in one frame skip the rig work.
     */
    private static final Map<LivingEntity, Frame> POSES = new WeakHashMap<>();
    /**
     * Gait state carries across frames because update() receives the tick and position each time,
     * so it must not be recreated per call.
     */
    private static final Map<LivingEntity, CharacterGait> GAITS = new WeakHashMap<>();

    /**
     * Character 0 means no character, so the normal player model is used.
     */
    public static boolean active(LivingEntity player) {
        return player instanceof AbstractClientPlayer
                && player instanceof PlayerCharacter character
                && character.justifyCharacter() != 0
                && !player.isSpectator()
                && JustifyApi.portals();
    }

    /**
     * Resolves models/characters/<name>.json in the justify_portal_gun namespace, with the name
     * taken from PlayerCharacter.name.
     */
    public static Identifier resource(int character) {
        return GameVersion.id("justify_portal_gun",
                "models/characters/" + PlayerCharacter.name(character) + ".json");
    }

    public static void clear() {
        POSES.clear();
        GAITS.clear();
    }

    private static ItemMeshRig.Pose pose(LivingEntity player, float delta) {
        int character = ((PlayerCharacter) player).justifyCharacter();
        Frame old = POSES.get(player);
        // A hit needs the same character, tick and exact partial tick. This lets hands() reuse the
        // pose body() built, and it keeps gait.update from running twice for one frame.
        if (old != null && old.character == character && old.age == player.tickCount && old.delta == delta) {
            return old.pose;
        }
        Identifier resource = resource(character);
        ItemMeshRig rig = ResourceItemMeshes.rig(resource);
        boolean sneaking = player.isCrouching();
        CharacterGait gait = GAITS.computeIfAbsent(player, ignored -> new CharacterGait());
        gait.update(player.tickCount, player.position(), player.onGround(),
                CharacterGait.stride(character, sneaking, player.isSprinting()));
        // The amount is read after update, so it reflects this tick's movement.
        float amount = gait.amount(delta);

        String walk = sneaking ? "crouch_walk" : player.isSprinting() ? "run" : "walk";
        double cycleSeconds = ResourceItemMeshes.clipDuration(resource, walk);
        // The walk clip is sampled at its length times the gait phase. For example, a 1.2 s clip
        // at phase 0.25 is sampled at 0.3 s.
        double walkTime = cycleSeconds * gait.phase(delta);
        double idleTime = (player.tickCount + delta) / 20.0;
        String rest = sneaking ? "crouch" : "idle";
        double restDuration = ResourceItemMeshes.clipDuration(resource, rest);
        // Idle time comes from ticks at 20 per second and wraps around the rest clip's length. A
        // zero-length clip uses time 0, because a modulo by 0 would give NaN.
        ItemMeshRig.Pose pose = rig.blend(
                ResourceItemMeshes.clipPose(resource, rest, restDuration > 0 ? idleTime % restDuration : 0),
                ResourceItemMeshes.clipPose(resource, walk, walkTime),
                player.onGround() ? amount : 0);
        boolean holdingItem = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        // Character 4 uses the first crouch frame while sneaking and swings its legs with the gait
        // phase instead. The swing is at most 0.18 rad times the gait amount, with opposite signs
        // on each leg.
        if (character == 4) {
            if (sneaking) {
                pose = ResourceItemMeshes.clipPose(resource, "crouch", 0);
                float stride = (float) Math.sin(gait.phase(delta) * Math.PI * 2) * amount * 0.18F;
                pose = rig.turn(pose, "inf_lleg_01", new Vector3f(1F, 0F, 0F), stride);
                pose = rig.turn(pose, "inf_rleg_01", new Vector3f(1F, 0F, 0F), -stride);
            }
            if (holdingItem) {
                for (String arm : new String[] { "inf_larm_export_01", "inf_rarm_export_01" }) {
                    // Both arms are aimed along (0, −0.36, −0.933), a unit vector tilted down and
                    // toward −Z, while either hand holds something.
                    pose = rig.look(pose, arm, new Vector3f(0F, -1F, 0F),
                            new Vector3f(0F, -0.36F, -0.93295F));
                }
            }
        }

        // Each character id names its own head bone; unknown ids fall back to the character 4
        // bone.
        String head = switch (character) {
            case 1, 5 -> "head";
            case 2 -> "Body_ball";
            case 3 -> "Core_bone_ZYX";
            default -> "inf_head_01";
        };
        // Head yaw relative to the body is wrapped into ±180° and then clamped to ±65°. For
        // example, a head at 100° over a body at 20° gives 80°, which becomes 65°.
        float yaw = Mth.clamp(Mth.wrapDegrees(
                Mth.rotLerp(delta, player.yHeadRotO, player.yHeadRot)
                        - Mth.rotLerp(delta, player.yBodyRotO, player.yBodyRot)),
                -65.0F, 65.0F);
        pose = rig.turn(pose, head, new Vector3f(0F, 1F, 0F), (float) Math.toRadians(-yaw));
        float pitch = Mth.clamp(player.getViewXRot(delta), -60.0F, 60.0F);
        pose = rig.turn(pose, head, new Vector3f(1F, 0F, 0F), (float) Math.toRadians(-pitch));

        // While airborne, and not swimming or gliding, only the left knee bone is bent by 0.28
        // rad.
        if (!player.onGround() && !player.isSwimming() && !player.isFallFlying()) {
            String knee = switch (character) {
                case 1, 5 -> "knee_L";
                case 2 -> "L_knee";
                case 3 -> "knee_A_L";
                default -> "inf_lleg_06";
            };
            pose = rig.turn(pose, knee, new Vector3f(1F, 0F, 0F), 0.28F);
        }
        POSES.put(player, new Frame(character, player.tickCount, delta, pose));
        return pose;
    }

    static void space(PoseStack matrices) {
        // Lift the rig just above the hitbox floor and flip it into the world's axes.
        matrices.translate(0.0, 1.501, 0.0);
        // Negative X and Y scales together amount to a 180° turn about Z, and every axis is scaled
        // by 32/30 ≈ 1.067.
        matrices.scale(-32F / 30F, -32F / 30F, 32F / 30F);
    }

    static void itemSpace(PoseStack matrices) {
        // Ordinary items are turned −90° about X and shrunk to 0.58 to fit the rig's hand.
        matrices.mulPose(new Quaternionf().rotationX((float) -Math.PI / 2));
        matrices.scale(0.58F, 0.58F, 0.58F);
    }

    public static void body(LivingEntity player, float tickDelta, PoseStack matrices,
            ModelDrawSource consumers, int light, int overlay) {
        matrices.pushPose();
        try {
            space(matrices);
            ResourceItemMeshes.renderResource(resource(((PlayerCharacter) player).justifyCharacter()),
                    matrices, consumers, light, overlay, pose(player, tickDelta));
        } finally {
            matrices.popPose();
        }
    }

    public static void hands(LivingEntity player, float tickDelta, PoseStack matrices,
            ModelDrawSource consumers, int light) {
        if (player.isSpectator()) return;
        ItemMeshRig.Pose pose = pose(player, tickDelta);
        matrices.pushPose();
        try {
            space(matrices);
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.getItemInHand(hand);
                if (stack.isEmpty()) continue;
                // The hand is on the right when it is the main hand of a right-handed player or
                // the off hand of a left-handed one.
                boolean right = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
                Vec3 anchor = pose.socket(right ? "right_hand" : "left_hand")
                        .orElse(new Vec3(right ? 0.3 : -0.3, 1.05, -0.3));
                matrices.pushPose();
                try {
                    matrices.translate(anchor.x, anchor.y, anchor.z);
                    ItemDisplayContext display = right
                            ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                            : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
                    if (stack.getItem() instanceof PortalGunItem || stack.getItem() instanceof TagGunItem) {
                        // The MEL gun gets a smaller scale and its own offset; other portal and
                        // tag guns share 0.42.
                        float scale = stack.is(ModPortals.MEL_PORTAL_GUN) ? 0.3F : 0.42F;
                        matrices.scale(scale, scale, scale);
                        if (stack.is(ModPortals.MEL_PORTAL_GUN)) {
                            matrices.translate(-0.515, -0.24, -1.06);
                        } else {
                            matrices.translate(-0.5, -0.36, -0.75);
                        }
                        if (stack.getItem() instanceof TagGunItem) {
                            TagGunRenderer.withEntity(player, hand, () ->
                                    TagGunRenderer.renderItem(stack, display, matrices, consumers, light,
                                            OverlayTexture.NO_OVERLAY));
                        } else {
                            PortalGunRenderer.withEntity(player, hand, () ->
                                    PortalGunRenderer.renderItem(stack, display, matrices, consumers, light,
                                            OverlayTexture.NO_OVERLAY));
                        }
                        // Leaving the iteration inside try still runs the inner finally, so the
                        // per-hand pose is popped.
                        continue;
                    }
                    itemSpace(matrices);
                    VanillaGeometry.item(stack, display, light, OverlayTexture.NO_OVERLAY, matrices,
                            consumers, player.level(), player, player.getId());
                } finally {
                    matrices.popPose();
                }
            }
        } finally {
            matrices.popPose();
        }
    }

    private PlayerCharacterRenderer() {
    }
}
