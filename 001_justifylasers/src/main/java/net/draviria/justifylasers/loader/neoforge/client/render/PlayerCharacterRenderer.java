/*
 * Draws a selected player character model in place of the vanilla player, along with the items in
 * its hands. `pose` builds one animated rig pose per entity and frame: it blends a resting clip
 * with a movement clip weighted by the gait, applies per-character overrides, turns the head
 * toward the view and bends a knee while airborne. The result is cached so that `body` and `hands`
 * in the same frame share one computation. Both drawing methods enter the model's space through
 * `space` inside a balanced push/pop. Per-entity state sits in weak maps, and `clear` empties
 * both.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.character.PlayerCharacter;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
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

public final class PlayerCharacterRenderer {

    /**
     * Holds the last computed pose per entity. Keys are weakly held, so entries for entities
     * nothing else references can be collected without calling clear.
     */
    private static final Map<LivingEntity, Frame> POSES = new WeakHashMap<>();
    private static final Map<LivingEntity, CharacterGait> GAITS = new WeakHashMap<>();

    /**
     * A character id of 0 disables the custom model, as do spectator mode and
     * `JustifyApi.portals()` returning false.
     */
    public static boolean active(LivingEntity entity) {
        return entity instanceof AbstractClientPlayer
                && entity instanceof PlayerCharacter character
                && character.justifyCharacter() != 0
                && !entity.isSpectator()
                && JustifyApi.portals();
    }

    /**
     * The model path is built from the character's name under the justify_portal_gun namespace, as
     * models/characters/<name>.json.
     */
    public static Identifier resource(int character) {
        return GameVersion.id("justify_portal_gun", "models/characters/" + PlayerCharacter.name(character) + ".json");
    }

    public static void clear() {
        POSES.clear();
        GAITS.clear();
    }

    /**
     * Each part of this pose uses the same character, tick and partial tick. Callers cast the
     * entity to PlayerCharacter, so it must implement that interface.
     */
    private static ItemMeshRig.Pose pose(LivingEntity player, float partialTick) {
        int character = ((PlayerCharacter) player).justifyCharacter();
        Frame cached = POSES.get(player);
        // A cache hit needs the exact same float partial tick, so only repeated calls within one
        // frame reuse the stored pose.
        if (cached != null && cached.character == character && cached.age == player.tickCount
                && cached.delta == partialTick) {
            return cached.pose;
        }
        Identifier resource = resource(character);
        ItemMeshRig rig = ResourceItemMeshes.rig(resource);
        boolean crouching = player.isCrouching();
        // The gait object is created on first use and only advanced on a cache miss. Its stride
        // input depends on crouching and sprinting.
        CharacterGait gait = GAITS.computeIfAbsent(player, key -> new CharacterGait());
        gait.update(player.tickCount, player.position(), player.onGround(),
                CharacterGait.stride(character, crouching, player.isSprinting()));
        float movement = gait.amount(partialTick);
        String clip = crouching ? "crouch_walk" : player.isSprinting() ? "run" : "walk";
        double walkDuration = ResourceItemMeshes.clipDuration(resource, clip);
        // Scales the gait phase by the movement clip's length to pick a time inside that clip.
        double walkTime = walkDuration * gait.phase(partialTick);
        // Game time in seconds at 20 ticks per second; tick 30 with partial 0.5 gives 1.525 s. The
        // resting clip loops by modulo, and a zero-length clip is pinned to time 0.
        double time = (player.tickCount + partialTick) / 20.0;
        String restingClip = crouching ? "crouch" : "idle";
        double restDuration = ResourceItemMeshes.clipDuration(resource, restingClip);
        // The movement weight is forced to 0 off the ground, so jumping or falling shows only the
        // resting clip.
        ItemMeshRig.Pose result = rig.blend(ResourceItemMeshes.clipPose(resource, restingClip,
                        restDuration > 0.0 ? time % restDuration : 0.0),
                ResourceItemMeshes.clipPose(resource, clip, walkTime), player.onGround() ? movement : 0.0f);
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        // Character 4 replaces the crouch blend with crouch frame 0 and swings the legs opposite
        // each other about X. For example, phase 0.25 and movement 1 give sin(π/2) × 0.18 = 0.18
        // rad.
        if (character == 4) {
            if (crouching) {
                result = ResourceItemMeshes.clipPose(resource, "crouch", 0.0);
                float stride = (float) Math.sin(gait.phase(partialTick) * Math.PI * 2.0) * movement * 0.18f;
                result = rig.turn(result, "inf_lleg_01", new Vector3f(1.0f, 0.0f, 0.0f), stride);
                result = rig.turn(result, "inf_rleg_01", new Vector3f(1.0f, 0.0f, 0.0f), -stride);
            }
            // Holding anything in either hand aims both arm bones from straight down (0,-1,0)
            // toward a forward-and-down direction.
            if (holding) {
                result = rig.look(result, "inf_larm_export_01", new Vector3f(0.0f, -1.0f, 0.0f),
                        new Vector3f(0.0f, -0.36f, -0.93295f));
                result = rig.look(result, "inf_rarm_export_01", new Vector3f(0.0f, -1.0f, 0.0f),
                        new Vector3f(0.0f, -0.36f, -0.93295f));
            }
        }
        // The head bone's name differs per character model; any unlisted id uses the character 4
        // naming.
        String head = switch (character) {
            case 1, 5 -> "head";
            case 2 -> "Body_ball";
            case 3 -> "Core_bone_ZYX";
            default -> "inf_head_01";
        };
        // Head yaw is taken relative to the body, interpolated, wrapped into ±180° and clamped to
        // ±65°. A head at 100° over a body at 20° gives 80°, which clamps to 65°.
        float yaw = Mth.clamp(Mth.wrapDegrees(
                Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot)
                        - Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot)),
                -65.0f, 65.0f);
        result = rig.turn(result, head, new Vector3f(0.0f, 1.0f, 0.0f), (float) Math.toRadians(-yaw));
        // Pitch is clamped to ±60° and applied about X after the yaw turn.
        float pitch = Mth.clamp(player.getViewXRot(partialTick), -60.0f, 60.0f);
        result = rig.turn(result, head, new Vector3f(1.0f, 0.0f, 0.0f), (float) Math.toRadians(-pitch));
        // Only the left knee bends, by 0.28 rad, and only while airborne outside swimming and
        // elytra flight.
        if (!player.onGround() && !player.isSwimming() && !player.isFallFlying()) {
            String knee = character == 1 || character == 5
                    ? "knee_L" : character == 2
                    ? "L_knee" : character == 3
                    ? "knee_A_L" : "inf_lleg_06";
            result = rig.turn(result, knee, new Vector3f(1.0f, 0.0f, 0.0f), 0.28f);
        }
        POSES.put(player, new Frame(character, player.tickCount, partialTick, result));
        return result;
    }

    /**
     * Lifts the origin by 1.501 and scales by 32/30. Negating both X and Y amounts to a 180° turn
     * about Z.
     */
    static void space(PoseStack poseStack) {
        poseStack.translate(0.0, 1.501, 0.0);
        poseStack.scale(-32.0f / 30.0f, -32.0f / 30.0f, 32.0f / 30.0f);
    }

    /**
     * Used only for non-gun items: tips them -90° about X and shrinks them to 0.58.
     */
    static void itemSpace(PoseStack poseStack) {
        poseStack.mulPose(new Quaternionf().rotationX(-(float) (Math.PI / 2.0)));
        poseStack.scale(0.58f, 0.58f, 0.58f);
    }

    public static void body(LivingEntity player, float partialTick, PoseStack poseStack,
                            ModelDrawSource bufferSource, int packedLight, int packedOverlay) {
        // The try/finally keeps the pose stack balanced even if model rendering throws.
        poseStack.pushPose();
        try {
            space(poseStack);
            ResourceItemMeshes.renderResource(resource(((PlayerCharacter) player).justifyCharacter()),
                    poseStack, bufferSource, packedLight, packedOverlay, pose(player, partialTick));
        } finally {
            poseStack.popPose();
        }
    }

    public static void hands(LivingEntity player, float partialTick, PoseStack poseStack,
                             ModelDrawSource bufferSource, int packedLight) {
        // Spectators get no held items, matching the `active` check.
        if (player.isSpectator()) return;
        ItemMeshRig.Pose pose = pose(player, partialTick);
        poseStack.pushPose();
        try {
            space(poseStack);
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.getItemInHand(hand);
                if (stack.isEmpty()) continue;
                boolean mainHand = hand == InteractionHand.MAIN_HAND;
                // The main hand maps to the player's main arm and the off hand to the other one. A
                // left-handed player's main hand therefore uses the left arm.
                boolean rightArm = mainHand == (player.getMainArm() == HumanoidArm.RIGHT);
                // If the model has no hand socket, a fixed offset of ±0.3, 1.05, -0.3 in model
                // space is used instead.
                Vec3 socket = pose.socket(rightArm ? "right_hand" : "left_hand")
                        .orElse(new Vec3(rightArm ? 0.3 : -0.3, 1.05, -0.3));
                poseStack.pushPose();
                try {
                    poseStack.translate(socket.x, socket.y, socket.z);
                    ItemDisplayContext context = rightArm
                            ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                            : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
                    // Both gun types get their own scale (0.30 for the MEL portal gun, 0.42
                    // otherwise) and are drawn by their dedicated renderers rather than the
                    // vanilla item path.
                    if (stack.getItem() instanceof PortalGunItem || stack.getItem() instanceof TagGunItem) {
                        float weaponScale = stack.is(ModPortals.MEL_PORTAL_GUN) ? 0.30f : 0.42f;
                        poseStack.scale(weaponScale, weaponScale, weaponScale);
                        // Move the gun mesh so its grip sits at the hand socket.
                        if (stack.is(ModPortals.MEL_PORTAL_GUN)) {
                            poseStack.translate(-0.515, -0.24, -1.06);
                        } else {
                            poseStack.translate(-0.50, -0.36, -0.75);
                        }
                        if (stack.getItem() instanceof TagGunItem) {
                            // `withEntity` wraps the render call, passing in the holding player
                            // and hand.
                            TagGunRenderer.withEntity(player, hand, () -> TagGunRenderer.renderItem(
                                    stack, context, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY));
                        } else {
                            PortalGunRenderer.withEntity(player, hand, () -> PortalGunRenderer.renderItem(
                                    stack, context, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY));
                        }
                    } else {
                        itemSpace(poseStack);
                        VanillaGeometry.item(stack, context, packedLight, OverlayTexture.NO_OVERLAY,
                                poseStack, bufferSource, player.level(), player, player.getId());
                    }
                } finally {
                    poseStack.popPose();
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Holds the cache key (character, tick, partial tick) together with the pose computed for it.
     */
    private record Frame(int character, int age, float delta, ItemMeshRig.Pose pose) {
    }

    private PlayerCharacterRenderer() {
    }
}
