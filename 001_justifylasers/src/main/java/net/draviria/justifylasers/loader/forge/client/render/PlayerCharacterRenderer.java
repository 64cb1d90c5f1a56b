/*
 * Draws a selected character mesh in place of the player model when active() holds: the entity is
 * a client player with a nonzero character, is not a spectator, and JustifyApi.portals() is true.
 * pose() builds one skeletal pose per player per frame. It blends a rest clip with a movement clip
 * driven by CharacterGait, then adds head turn, an airborne knee bend and fixes for character 4.
 * body() and hands() share that pose through a weak cache and the same space() transform, so held
 * items sit on the mesh's hand sockets. clear() drops both caches.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.character.PlayerCharacter;
import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws the selected character model in place of the vanilla player model. */
public final class PlayerCharacterRenderer {
    /**
     * The pose is kept with the inputs that produced it and reused only when character, tick count
     * and partial tick all match, so body() and hands() in one frame compute it once.
     */
    private record Frame(int character, int age, float delta, ItemMeshRig.Pose pose) {}

    /**
     * Weak keys let entries go once an entity is otherwise unreachable; clear() empties both maps
     * outright.
     */
    private static final Map<LivingEntity, Frame> POSES = new WeakHashMap<>();
    /**
     * Gait state outlives a single frame because update() is fed each tick's position, ground
     * state and stride.
     */
    private static final Map<LivingEntity, CharacterGait> GAITS = new WeakHashMap<>();
    public static boolean active(LivingEntity entity) {
        return entity instanceof AbstractClientPlayer && entity instanceof PlayerCharacter player
                && player.justifyCharacter() != 0 && !entity.isSpectator()
                && JustifyApi.portals();
    }

    /**
     * Namespace justify_portal_gun, path models/characters/<name>.json, where the name comes from
     * PlayerCharacter.name.
     */
    public static ResourceLocation resource(int character) {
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
        if (old != null && old.character == character && old.age == player.tickCount && old.delta == delta) {
            return old.pose;
        }
        ResourceLocation resource = resource(character);
        ItemMeshRig rig = ResourceItemMeshes.rig(resource);
        boolean crouched = player.isCrouching();
        // The gait is made on first use and must be updated before amount() and phase() are read
        // below.
        CharacterGait gait = GAITS.computeIfAbsent(player, entity -> new CharacterGait());
        gait.update(player.tickCount, player.position(), player.onGround(),
                CharacterGait.stride(character, crouched, player.isSprinting()));
        float movement = gait.amount(delta);
        // Crouching wins over sprinting, and both win over walking.
        String clip = crouched ? "crouch_walk" : player.isSprinting() ? "run" : "walk";
        double duration = ResourceItemMeshes.clipDuration(resource, clip);
        // The movement clip is timed by gait phase, not wall time, so its cycle follows the
        // stride.
        double time = duration * gait.phase(delta);
        // Rest time is in seconds at 20 ticks per second: tick 40 with delta 0.5 gives 2.025 s.
        double seconds = (player.tickCount + delta) / 20.0D;
        String rest = crouched ? "crouch" : "idle";
        double restDuration = ResourceItemMeshes.clipDuration(resource, rest);
        // The rest clip loops by modulo, and a zero-length clip is sampled at 0 so the modulo
        // never divides by zero. In the air the movement weight is 0, which leaves only the rest
        // pose.
        ItemMeshRig.Pose result = rig.blend(
                ResourceItemMeshes.clipPose(resource, rest, restDuration > 0.0D ? seconds % restDuration : 0.0D),
                ResourceItemMeshes.clipPose(resource, clip, time), player.onGround() ? movement : 0.0F);
        boolean held = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        // For character 4 a crouch uses the still crouch frame with the two legs swung in opposite
        // directions. At full movement and phase 0.25 the swing is 0.18 rad.
        if (character == 4) {
            if (crouched) {
                result = ResourceItemMeshes.clipPose(resource, "crouch", 0.0D);
                float step = (float) Math.sin(gait.phase(delta) * Math.PI * 2.0D) * movement * 0.18F;
                result = rig.turn(result, "inf_lleg_01", new Vector3f(1.0F, 0.0F, 0.0F), step);
                result = rig.turn(result, "inf_rleg_01", new Vector3f(1.0F, 0.0F, 0.0F), -step);
            }
            // If either hand holds anything, both arms point at the same forward-down unit
            // direction (0, -0.36, -0.93295).
            if (held) {
                for (String arm : new String[] {"inf_larm_export_01", "inf_rarm_export_01"}) {
                    result = rig.look(result, arm, new Vector3f(0.0F, -1.0F, 0.0F),
                            new Vector3f(0.0F, -0.36F, -0.93295F));
                }
            }
        }
        // Each character names its head bone differently; unknown ids fall back to inf_head_01.
        String head = switch (character) {
            case 1, 5 -> "head";
            case 2 -> "Body_ball";
            case 3 -> "Core_bone_ZYX";
            default -> "inf_head_01";
        };
        // Head yaw relative to the body is wrapped and then clamped to ±65°. A head at 100° over a
        // body at 20° gives 80°, which is clamped to 65°.
        float yaw = Mth.clamp(Mth.wrapDegrees(Mth.rotLerp(delta, player.yHeadRotO, player.yHeadRot)
                - Mth.rotLerp(delta, player.yBodyRotO, player.yBodyRot)), -65.0F, 65.0F);
        result = rig.turn(result, head, new Vector3f(0.0F, 1.0F, 0.0F), (float) Math.toRadians(-yaw));
        // Pitch is clamped to ±60° and, like yaw, applied negated in radians to the head bone.
        result = rig.turn(result, head, new Vector3f(1.0F, 0.0F, 0.0F),
                (float) Math.toRadians(-Mth.clamp(player.getViewXRot(delta), -60.0F, 60.0F)));
        // A left knee is bent 0.28 rad only when airborne and not swimming or gliding; the bone
        // name depends on the character.
        if (!player.onGround() && !player.isSwimming() && !player.isFallFlying()) {
            String knee = character == 1 || character == 5 ? "knee_L"
                    : character == 2 ? "L_knee"
                    : character == 3 ? "knee_A_L" : "inf_lleg_06";
            result = rig.turn(result, knee, new Vector3f(1.0F, 0.0F, 0.0F), 0.28F);
        }
        // Storing the frame makes any later call with the same inputs this frame a cache hit.
        POSES.put(player, new Frame(character, player.tickCount, delta, result));
        return result;
    }

    /**
     * Shared by body() and hands(), so pose sockets line up with the drawn mesh. It lifts the
     * origin 1.501 and mirrors X and Y at a uniform scale of 1.0666667.
     */
    static void space(PoseStack m) {
        m.translate(0.0D, 1.501D, 0.0D);
        m.scale(-1.0666667F, -1.0666667F, 1.0666667F);
    }

    /**
     * Vanilla items are turned -90° about X and shrunk to 0.58 before the item-in-hand renderer
     * draws them.
     */
    static void itemSpace(PoseStack m) {
        m.mulPose(new Quaternionf().rotationX(-((float) Math.PI) / 2.0F));
        m.scale(0.58F, 0.58F, 0.58F);
    }

    public static void body(LivingEntity player, float delta, PoseStack m, MultiBufferSource consumers,
                            int light, int overlay) {
        // Popping in finally keeps the stack balanced even if mesh rendering throws.
        m.pushPose();
        try {
            space(m);
            ResourceItemMeshes.renderResource(resource(((PlayerCharacter) player).justifyCharacter()), m,
                    consumers, light, overlay, pose(player, delta));
        } finally {
            m.popPose();
        }
    }

    public static void hands(LivingEntity player, float delta, PoseStack m, MultiBufferSource consumers,
                             int light) {
        // Spectators get no held items.
        if (player.isSpectator()) {
            return;
        }
        ItemMeshRig.Pose pose = pose(player, delta);
        m.pushPose();
        try {
            space(m);
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.getItemInHand(hand);
                if (stack.isEmpty()) {
                    continue;
                }
                // Equality of two booleans: the main hand of a right-handed player, or the off
                // hand of a left-handed one, maps to the right side. For example, MAIN_HAND with
                // main arm LEFT gives true == false, which is left.
                boolean right = hand == InteractionHand.MAIN_HAND
                        == (player.getMainArm() == HumanoidArm.RIGHT);
                // If the mesh has no hand socket, a fixed point beside the body is used.
                Vec3 point = pose.socket(right ? "right_hand" : "left_hand")
                        .orElse(new Vec3(right ? 0.3D : -0.3D, 1.05D, -0.3D));
                m.pushPose();
                try {
                    m.translate(point.x, point.y, point.z);
                    ItemDisplayContext mode = right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                            : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
                    // Portal and tag guns bypass vanilla item transforms. They get their own
                    // scale, 0.3 for the MEL gun and 0.42 otherwise, and their own offset.
                    if (stack.getItem() instanceof PortalGunItem || stack.getItem() instanceof TagGunItem) {
                        float weaponScale = stack.is(ModPortals.MEL_PORTAL_GUN)
                                ? 0.3F : 0.42F;
                        m.scale(weaponScale, weaponScale, weaponScale);
                        if (stack.is(ModPortals.MEL_PORTAL_GUN)) {
                            m.translate(-0.515D, -0.24D, -1.06D);
                        }
                        else {
                            m.translate(-0.5D, -0.36D, -0.75D);
                        }
                        if (stack.getItem() instanceof TagGunItem) {
                            // Rendering runs inside withEntity with the holder and the hand.
                            TagGunRenderer.withEntity(player, hand, () -> TagGunRenderer.renderItem(
                                    stack, mode, m, consumers, light, OverlayTexture.NO_OVERLAY));
                        }
                        else {
                            PortalGunRenderer.withEntity(player, hand, () -> PortalGunRenderer.renderItem(
                                    stack, mode, m, consumers, light, OverlayTexture.NO_OVERLAY));
                        }
                    }
                    else {
                        // Any other item goes through itemSpace() and the vanilla renderer, with
                        // !right passed as the left-hand flag.
                        itemSpace(m);
                        Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer()
                                .renderItem(player, stack, mode, !right, m, consumers, light);
                    }
                } finally {
                    m.popPose();
                }
            }
        } finally {
            m.popPose();
        }
    }

    private PlayerCharacterRenderer() {}
}
