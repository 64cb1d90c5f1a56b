/*
 * Animates and draws the tag gun on the client, both in first person and as a held or displayed
 * item. Each client tick, tick moves a per-player, per-hand grab value toward 1 while that player
 * is carrying something in PortalNetwork. It also clears stored state when the level changes and
 * drops players who have left. predictShot stores a local shot time, and frame combines it with
 * the shot recorded on the stack to build a Frame of grab, pump, recoil and colour. renderItem
 * only animates in third person when called inside withEntity, and draw adds two jittering bolts
 * to the mesh while the owner carries something.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class TagGunRenderer {
    /**
     * Keyed by entity UUID; each array holds two States indexed by InteractionHand ordinal and is
     * created on first use by states.
     */
    private static final Map<UUID, State[]> STATES = new HashMap<>();
    /**
     * Holds the last level seen by tick, compared by reference so that any level change wipes
     * STATES.
     */
    private static Object world;
    /**
     * Set only for the duration of withEntity and restored afterwards, so a nested call sees the
     * innermost entity and hand.
     */
    private static LivingEntity renderedEntity;
    private static InteractionHand renderedHand;

    private TagGunRenderer() {}

    /**
     * previousGrab and grab are the values from the last two ticks, which frame interpolates
     * between; predictedShot is a game time, with Long.MIN_VALUE meaning none; right is the side
     * of the predicted shot; identity is the stack identity used to detect a swapped gun.
     */
    private static final class State {
        float previousGrab, grab;
        long predictedShot = Long.MIN_VALUE;
        boolean right;
        UUID identity;
    }

    public record Frame(float grab, float pump, float recoil, int color) {}

    public static void register() {
        // The model path is resolved per stack from the current setting, so changing tagGunModel
        // needs no re-registration; only the "right" channel is coloured with the right-hand kind,
        // and every other channel uses the left-hand kind.
        ResourceItemMeshes.registerMaterials(ModPortals.TAG_GUN,
                stack -> GameVersion.id("justify_portal_gun", "models/item/" + (
                ClientSettings.get().tagGunModel == ClientSettings.PortalGunModel.REALISTIC
                ? "tag_gun_realistic" : "tag_gun") + ".json"),
                (stack, channel) -> TagGunItem.kind(stack, channel.equals("right")).rgb);
    }

    private static State[] states(LivingEntity entity) {
        return STATES.computeIfAbsent(entity.getUUID(), id -> new State[] {new State(), new State()});
    }

    private static boolean weapon(ItemStack stack) {
        return stack.getItem() instanceof PortalGunItem || stack.getItem() instanceof TagGunItem;
    }

    private static void identity(State state, ItemStack stack) {
        UUID id = TagGunItem.identity(stack);
        // Resets the shot and grab animation when the held stack's identity changes or the stack
        // is not a tag gun, so a newly drawn gun does not inherit an old recoil or grab.
        if (!Objects.equals(state.identity, id) || !(stack.getItem() instanceof TagGunItem)) {
            state.predictedShot = Long.MIN_VALUE;
            state.grab = 0f;
            state.previousGrab = 0f;
        }
        state.identity = id;
    }

    public static void tick(Minecraft client) {
        if (world != client.level) {
            STATES.clear();
            world = client.level;
        }
        // Returning while paused freezes grab, so frame keeps interpolating between the same two
        // values.
        if (client.level == null || client.isPaused()) return;
        HashSet<UUID> live = new HashSet<>();
        for (AbstractClientPlayer player : client.level.players()) {
            live.add(player.getUUID());
            State[] states = states(player);
            boolean carrying = PortalNetwork.held(client.level).containsKey(player.getUUID());
            // If both hands hold a portal or tag gun, only the main hand is treated as the
            // carrying hand.
            InteractionHand carryHand = weapon(player.getMainHandItem())
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            for (InteractionHand hand : InteractionHand.values()) {
                State state = states[hand.ordinal()];
                ItemStack stack = player.getItemInHand(hand);
                identity(state, stack);
                // The old value is kept before updating so frame can blend between ticks with
                // delta.
                state.previousGrab = state.grab;
                float target = stack.getItem() instanceof TagGunItem && carrying && hand == carryHand
                        ? 1f : 0f;
                // Each tick closes 28% of the remaining gap; starting from 0 toward 1, grab goes
                // 0.28, 0.4816, 0.6268 and so on.
                state.grab = Mth.lerp(0.28f, state.grab, target);
                // Snaps to the target once within 0.002, so the approach actually ends; falling
                // from 1 to 0 takes 19 ticks, because 0.72^19 is just under 0.002.
                if (Math.abs(state.grab - target) < 0.002f) state.grab = target;
            }
        }
        // Drops state for any UUID not seen among the level's players this tick.
        STATES.keySet().retainAll(live);
    }

    public static void predictShot(Minecraft client, InteractionHand hand, boolean right) {
        // No shot is predicted for spectators, players who cannot build, or a player who is
        // already carrying something.
        if (client.player == null || client.level == null || client.player.isSpectator()
                || !client.player.mayBuild()
                || PortalNetwork.held(client.level).containsKey(client.player.getUUID())) return;
        ItemStack stack = client.player.getItemInHand(hand);
        if (!(stack.getItem() instanceof TagGunItem)) return;
        State state = states(client.player)[hand.ordinal()];
        identity(state, stack);
        long now = client.level.getGameTime();
        // skip if either hand already predicted a shot within the last two ticks
        for (State other : states(client.player)) {
            // The window is ages 0 and 1 only; for example, a prediction at tick 100 blocks ticks
            // 100 and 101 but not 102, and a prediction stamped in the future does not block.
            if (other.predictedShot != Long.MIN_VALUE
                    && now - other.predictedShot < 2 && now - other.predictedShot >= 0) return;
        }
        state.predictedShot = now;
        state.right = right;
    }

    /**
     * Gives sin² of π·age/2 for ages strictly between 0 and 2 ticks, rising from 0 to a peak of 1
     * at age 1 and back to 0; all other ages give 0.
     */
    public static float pump(double age) {
        if (!Double.isFinite(age) || age <= 0 || age >= 2) return 0f;
        double wave = Math.sin(Math.PI * age / 2d);
        return (float) (wave * wave);
    }

    /**
     * Multiplies sin(π·phase) by e^(−2.6·phase), where phase is age/2, so the kick peaks early; it
     * reaches about 0.37 near age 0.56, is about 0.27 at age 1 and is 0 at age 2.
     */
    public static float recoil(double age) {
        if (!Double.isFinite(age) || age <= 0 || age >= 2) return 0f;
        double phase = age / 2d;
        return (float) (Math.sin(Math.PI * phase) * Math.exp(-phase * 2.6));
    }

    public static Frame frame(LivingEntity entity, InteractionHand hand, ItemStack stack, float delta) {
        CompoundTag data = GameVersion.itemData(stack);
        boolean right = data.getBoolean("TagRight");
        // Without an entity, such as in a GUI, only the colour from the stack's stored side is
        // used.
        if (entity == null) {
            return new Frame(0f, 0f, 0f, TagGunItem.kind(stack, right).rgb);
        }
        State state = states(entity)[hand.ordinal()];
        identity(state, stack);
        long fired = data.getBoolean("TagHasFired") ? data.getLong("TagFiredAt") : Long.MIN_VALUE;
        // A prediction at or after the stack's recorded shot wins, including its side; once the
        // stack records a later shot, the stored data takes over.
        if (state.predictedShot != Long.MIN_VALUE && state.predictedShot >= fired) {
            fired = state.predictedShot;
            right = state.right;
        }
        // When there is no shot, age 100 lies outside both curves, so pump and recoil are 0; a
        // shot at tick 500 seen at tick 501 with delta 0.5 gives age 1.5 and a pump of 0.5.
        double age = fired == Long.MIN_VALUE
                ? 100 : entity.level().getGameTime() - fired + (double) delta;
        return new Frame(Mth.lerp(delta, state.previousGrab, state.grab), pump(age), recoil(age),
                TagGunItem.kind(stack, right).rgb);
    }

    public static void withEntity(LivingEntity entity, InteractionHand hand, Runnable render) {
        // Saving and restoring the previous values in finally keeps nested or failing renders from
        // leaving a stale entity behind.
        LivingEntity previousEntity = renderedEntity;
        InteractionHand previousHand = renderedHand;
        renderedEntity = entity;
        renderedHand = hand;
        try {
            render.run();
        } finally {
            renderedEntity = previousEntity;
            renderedHand = previousHand;
        }
    }

    public static void renderFirstPerson(AbstractClientPlayer player, ItemStack stack,
            InteractionHand hand, float delta, float equip, PoseStack matrices,
            MultiBufferSource consumers, int light) {
        // Draws every material without a shader pack; with Iris it draws either the opaque or the
        // translucent part, depending on renderSolidHand.
        ResourceItemMeshes.MaterialPass pass = !IrisCompatibility.isShaderPackInUse()
                ? ResourceItemMeshes.MaterialPass.ALL
                : IrisCompatibility.renderSolidHand()
                        ? ResourceItemMeshes.MaterialPass.OPAQUE
                        : ResourceItemMeshes.MaterialPass.TRANSLUCENT;
        matrices.pushPose();
        try {
            Frame frame = frame(player, hand, stack, delta);
            ClientSettings.PortalGunPose pose = ClientSettings.get().tagGunPose();
            float lens = (float) pose.lensScale();
            // The lens scale is applied to x and y only, straight onto the current pose matrix,
            // before weaponPose.
            matrices.last().pose().scale(lens, lens, 1f);
            LaserGunRenderer.weaponPose(player, hand, delta, equip, 0f, 0f, 0f, matrices);
            HumanoidArm trigger = hand == InteractionHand.MAIN_HAND
                    ? player.getMainArm() : player.getMainArm().getOpposite();
            // sign mirrors the x offset, yaw and roll when the gun is held by the left arm.
            int sign = trigger == HumanoidArm.RIGHT ? 1 : -1;
            double time = player.tickCount + delta;
            // Adds a slow 0.003 vertical bob and pushes the gun back 0.1 units along z at full
            // recoil.
            matrices.translate(sign * pose.x,
                    pose.y + Math.sin(time * 0.095) * 0.003, pose.z + 0.100 * frame.recoil);
            matrices.mulPose(Axis.YP.rotationDegrees((float) (sign * pose.yaw)));
            // Recoil tips the gun up to 3 degrees one way, and grab tips it up to 2 degrees the
            // other way.
            matrices.mulPose(Axis.XP.rotationDegrees((float) pose.pitch
                    + 3f * frame.recoil - 2f * frame.grab));
            matrices.mulPose(Axis.ZP.rotationDegrees((float) (sign * pose.roll
                    + Math.sin(time * 0.075) * 0.22)));
            matrices.scale((float) pose.scale, (float) pose.scale, (float) pose.scale);
            // Arms are drawn only outside the translucent pass and for a visible player; the
            // supporting arm is drawn only when the other hand is empty.
            if (pass != ResourceItemMeshes.MaterialPass.TRANSLUCENT && !player.isInvisible()) {
                LaserGunRenderer.drawArm(player, trigger, new Vec3(sign * 0.060, -0.36, 0.74),
                        new Vec3(0, -0.15, 0.17), matrices, consumers, light);
                if (player.getItemInHand(hand == InteractionHand.MAIN_HAND
                        ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND).isEmpty()) {
                    LaserGunRenderer.drawArm(player, trigger.getOpposite(),
                            new Vec3(sign * -0.52, -0.31, 0.31),
                            new Vec3(sign * -0.07, -0.11, -0.13), matrices, consumers, light);
                }
            }
            // Shrinks the model and moves its unit-cube origin so the mesh is centred on the pose
            // origin.
            matrices.scale(0.64f, 0.64f, 0.64f);
            matrices.translate(-0.5, -0.5, -0.5);
            draw(stack, frame, (float) time, player, matrices, consumers, light,
                    OverlayTexture.NO_OVERLAY, pass);
        } finally {
            matrices.popPose();
        }
    }

    public static void renderItem(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
            MultiBufferSource consumers, int light, int overlay) {
        float delta = RenderVersion.tickDelta(Minecraft.getInstance());
        // Only third-person contexts use the entity from withEntity; all other contexts get a
        // static frame with no grab, pump or recoil.
        LivingEntity entity = mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND ? renderedEntity : null;
        Frame frame = frame(entity, entity != null && renderedHand != null
                ? renderedHand : InteractionHand.MAIN_HAND, stack, delta);
        matrices.pushPose();
        try {
            if (entity != null) {
                // Pivots around the model's centre and pushes it back by 0.09 times the recoil.
                matrices.translate(0.5, 0.5, 0.5 + 0.09 * frame.recoil);
                matrices.mulPose(Axis.XP.rotationDegrees(3f * frame.recoil - 2f * frame.grab));
                matrices.translate(-0.5, -0.5, -0.5);
            }
            draw(stack, frame, entity == null ? 0f : entity.tickCount + delta,
                    entity, matrices, consumers, light, overlay, ResourceItemMeshes.MaterialPass.ALL);
        } finally {
            matrices.popPose();
        }
    }

    private static void draw(ItemStack stack, Frame frame, float time, LivingEntity owner,
            PoseStack matrices, MultiBufferSource consumers, int light, int overlay,
            ResourceItemMeshes.MaterialPass pass) {
        ItemMeshRig.Pose rig = ResourceItemMeshes.pose(stack, frame.grab, frame.pump);
        ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, rig, -1, pass);
        // Bolts are drawn only outside the translucent pass, when a rig exists, the owner is known
        // and is carrying something, and grab is at least 0.025.
        if (pass == ResourceItemMeshes.MaterialPass.TRANSLUCENT
                || rig == null || owner == null || frame.grab < 0.025f
                || !PortalNetwork.held(owner.level()).containsKey(owner.getUUID())) return;
        Optional<Vec3> left = rig.socket("carryLeft");
        Optional<Vec3> right = rig.socket("carryRight");
        Optional<Vec3> muzzle = rig.socket("muzzle");
        if (left.isEmpty() || right.isEmpty() || muzzle.isEmpty()) return;
        // Both bolts end at the same point, 0.22 units behind the muzzle on z; seeds 0 and 5 keep
        // their jitter out of step.
        bolt(matrices, consumers, left.get(), muzzle.get().add(0, 0, -0.22), time, 0, frame.grab);
        bolt(matrices, consumers, right.get(), muzzle.get().add(0, 0, -0.22), time, 5, frame.grab);
    }

    private static void bolt(PoseStack matrices, MultiBufferSource consumers, Vec3 a, Vec3 b,
            float time, int seed, float strength) {
        Vec3 axis = b.subtract(a).normalize();
        Vec3 right = axis.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = axis.cross(right);
        Vec3 previous = a;
        VertexConsumer buffer = consumers.getBuffer(IrisCompatibility.isShaderPackInUse()
                ? LaserRenderLayers.SHADER_EMISSION : LaserRenderLayers.BEAM_GLOW);
        // Splits the bolt into 8 segments; each segment is drawn as two crossed quads, one along
        // right and one along up, so it has width from more angles.
        for (int i = 1; i <= 8; i++) {
            double t = i / 8d;
            // jitter is zero at both ends and largest in the middle of the bolt
            double envelope = Math.sin(t * Math.PI) * 0.025;
            Vec3 next = a.lerp(b, t)
                    .add(right.scale(Math.sin(time * 2.7 + i * 5.3 + seed) * envelope))
                    .add(up.scale(Math.sin(time * 3.1 + i * 9.7 + seed) * envelope));
            for (Vec3 normal : new Vec3[] {right, up}) {
                // The half-width scales with grab, so the bolts thin out as the grab animation
                // falls.
                Vec3 width = normal.scale(0.006 * strength);
                for (Vec3 p : new Vec3[] {previous.add(width), previous.subtract(width),
                        next.subtract(width), next.add(width)}) {
                    Vector3f n = matrices.last().normal().transform(new Vector3f(
                            (float) normal.x, (float) normal.y, (float) normal.z));
                    // Each vertex uses a fixed colour and the maximum packed block and sky light,
                    // so the bolt does not darken with world lighting.
                    RenderVersion.entityVertex(buffer, matrices.last().pose(), (float) p.x,
                            (float) p.y, (float) p.z, 0xFFE9FAF3, 0.5f, 0.5f,
                            OverlayTexture.NO_OVERLAY, 0xF000F0, n.x, n.y, n.z);
                }
            }
            // Carrying the end point forward makes each segment start where the previous one
            // ended.
            previous = next;
        }
    }
}
