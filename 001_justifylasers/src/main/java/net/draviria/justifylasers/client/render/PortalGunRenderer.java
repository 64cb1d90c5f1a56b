/*
 * Animates and draws the portal gun on the client and shows its shots locally before the server
 * confirms them. tick advances a State for each player and hand in STATES: the grab blend, when
 * the reset animation started, and the locally predicted shot. STATES is cleared when the level
 * object changes and trimmed to players still present. frame combines that state with the fire and
 * reset data stored on the stack into a Frame of animation weights, which renderFirstPerson and
 * renderItem pass to draw. withItemVisual and withEntity set static context that renderItem and
 * carrying read, so they must wrap the render call.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.RenderVersion;
import net.draviria.justifylasers.portal.PortalLaunch;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalShot;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Portal-gun hand pose, muzzle and carry effects, and client-side shot prediction. */
public final class PortalGunRenderer {
    /**
     * Animation weights for one draw: grab is 0 to 1, shot, flash and recoil are the curves below,
     * color is the tint, and resetAge is ticks since the reset animation began, with 100 meaning
     * none is running.
     */
    public record Frame(float grab, float shot, float flash, float recoil, int color, double resetAge) {}
    /**
     * A frame captured in advance with its draw time, whether an owner existed, and whether that
     * owner was carrying something, so draw and carrying can skip live lookups.
     */
    public record ItemVisual(Frame frame, float time, boolean held, boolean carrying) {}

    /**
     * Animation memory for one hand of one player; STATES holds two of these per UUID, indexed by
     * InteractionHand ordinal.
     */
    private static final class State {
        float previousGrab;
        float grab;
        /**
         * Game tick of the last local shot prediction; Long.MIN_VALUE means there is none to use.
         */
        long predictedShot = Long.MIN_VALUE;
        /**
         * Last PortalResetAt value seen while the gun was held, so the same stored reset is not
         * replayed every tick.
         */
        long resetStamp = Long.MIN_VALUE;
        /**
         * Game tick when the reset animation started locally, or Long.MIN_VALUE when no animation
         * should play.
         */
        long resetStarted = Long.MIN_VALUE;
        boolean orange;
        PortalShot visualShot;
        /**
         * Item seen in this hand last tick; when it changes, tick discards the prediction.
         */
        Item item;
    }

    /**
     * Keyed by player UUID; tick clears this map when the level object changes and drops UUIDs of
     * players no longer in the level.
     */
    private static final Map<UUID, State[]> STATES = new HashMap<>();
    /**
     * Kept only for an identity check against client.level, so a new or unloaded level clears
     * STATES.
     */
    private static Object world;
    /**
     * Scoped override set by withItemVisual; while it is non-null, renderItem and carrying use its
     * captured values.
     */
    private static ItemVisual itemVisual;
    private static LivingEntity renderedEntity;
    private static InteractionHand renderedHand;
    /**
     * Counters that the render paths increment once per matching draw; this code only writes them.
     */
    public static long firstPersonFrames;
    public static long translucentFrames;
    public static long emissionFrames;
    public static long lightningFrames;
    public static long flashFrames;
    public static final int LIGHTNING_COLOR = 0xE9FAF3;

    /**
     * Computes the frame right away; with a null owner, time is 0 and both flags are false.
     */
    public static ItemVisual extractItem(LivingEntity owner, InteractionHand hand, ItemStack stack, float time) {
        return new ItemVisual(frame(owner, hand, stack, time), owner == null ? 0 : owner.tickCount + time,
                owner != null, owner != null && PortalNetwork.held(owner.level()).containsKey(owner.getUUID()));
    }
    public static void withItemVisual(ItemVisual visual, Runnable work) {
        // The previous value is restored in finally, so nested calls and calls that throw leave
        // the outer visual in place.
        var previous = itemVisual; itemVisual = visual;
        try { work.run(); } finally { itemVisual = previous; }
    }
    /** Binds each portal gun to its mesh; the draw passes the portal colour as the tint. */
    public static void register() {
        // The model path reads the setting inside the lambda, so the realistic or default mesh
        // depends on the setting when the path is asked for; the tint given here is always white.
        for (Item gun : ModPortals.guns())
            ResourceItemMeshes.register(gun, s -> GameVersion.id("justify_portal_gun", "models/item/portal_gun"
                    + (ClientSettings.get().portalGunModel == ClientSettings.PortalGunModel.REALISTIC ? "_realistic" : "")
                    + ".json"), s -> 0xFFFFFF);
    }
    /**
     * Share of the distance to the grab target covered each tick, e.g. 0 to 0.28, then 0.4816,
     * toward 1.
     */
    private static final float GRAB_SPEED = 0.28F;
    /**
     * Shot and flash curves return 0 from these ages in ticks onward.
     */
    private static final float SHOT_DURATION = 7F;
    private static final float FLASH_DURATION = 5F;

    public static void tick(Minecraft client) {
        // This comparison runs before the null and pause checks, so leaving a level also empties
        // STATES.
        if (world != client.level) {
            STATES.clear();
            world = client.level;
        }
        // Nothing advances while paused, so the animations hold their current values.
        if (client.level == null || client.isPaused()) return;
        HashSet<UUID> live = new HashSet<>();
        for (var player : client.level.players()) {
            live.add(player.getUUID());
            var states = states(player);
            boolean carrying = PortalNetwork.held(client.level).containsKey(player.getUUID());
            // The carry effect goes to the main hand if it holds a portal gun, otherwise to the
            // off hand.
            var carryHand = player.getMainHandItem().getItem() instanceof PortalGunItem
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            for (var hand : InteractionHand.values()) {
                var state = states[hand.ordinal()];
                // Saved before grab changes so frame can interpolate between the last two ticks.
                state.previousGrab = state.grab;
                boolean held = player.getItemInHand(hand).getItem() instanceof PortalGunItem;
                var n = GameVersion.itemData(player.getItemInHand(hand));
                // A reset counts only when PortalHasReset is set; otherwise it maps to the same
                // "none" value used in State.
                long reset = n.getBooleanOr("PortalHasReset", false) ? n.getLongOr("PortalResetAt", 0) : Long.MIN_VALUE;
                // A reset stamp the client has not seen starts the animation only if it is fewer
                // than 40 ticks from now, so older stored resets seen when the gun comes back into
                // view do not replay.
                if (held && reset != state.resetStamp) {
                    state.resetStarted = Long.MIN_VALUE;
                    if (reset != Long.MIN_VALUE && Math.abs(client.level.getGameTime() - reset) < 40) {
                        state.resetStarted = client.level.getGameTime();
                    }
                    state.resetStamp = reset;
                }
                // Putting the gun away cancels a reset animation that is still running.
                if (!held) state.resetStarted = Long.MIN_VALUE;
                float target = held && carrying && hand == carryHand ? 1F : 0F;
                state.grab = Mth.lerp(GRAB_SPEED, state.grab, target);
                // Snaps to the target once within 0.002, so the eased value reaches exactly 0 or 1
                // instead of creeping toward it.
                if (Math.abs(state.grab - target) < 0.002F) state.grab = target;
                // A hand that no longer holds the same gun drops its prediction, so the old shot
                // cannot show on a new item.
                if (!held || state.item != player.getItemInHand(hand).getItem()) {
                    state.predictedShot = Long.MIN_VALUE;
                    state.visualShot = null;
                }
                state.item = player.getItemInHand(hand).getItem();
            }
        }
        // Keeps only players seen in this pass, so UUIDs of departed players do not stay in
        // STATES.
        STATES.keySet().retainAll(live);
    }

    private static State[] states(LivingEntity player) {
        // Creates both hand states the first time a player is seen.
        return STATES.computeIfAbsent(player.getUUID(), ignored -> new State[] { new State(), new State() });
    }

    /** Immediate client-local muzzle flash before the server's canonical portal reply arrives. */
    public static void predictShot(Minecraft client, InteractionHand hand, boolean orange) {
        // Nothing is predicted for spectators or while the local player is carrying something.
        if (client.player == null || client.level == null || client.player.isSpectator() || PortalNetwork.held(client.level).containsKey(client.player.getUUID())) return;
        var stack = client.player.getItemInHand(hand);
        if (!(stack.getItem() instanceof PortalGunItem gun)) return;
        var state = states(client.player)[hand.ordinal()];
        long now = client.level.getGameTime();
        // Checks both hands: if either predicted a shot fewer than 4 ticks ago, this call does
        // nothing.
        for (var other : states(client.player)) if (other.predictedShot != Long.MIN_VALUE && now - other.predictedShot < 4) return;
        state.predictedShot = now;
        state.orange = gun.side(stack, orange);
        state.item = stack.getItem();
        var launch = PortalLaunch.trajectory(client.player, hand);
        // In first person the shot starts at the drawn muzzle; in other camera modes it starts at
        // the launch origin.
        Vec3 start = client.options.getCameraType().isFirstPerson()
                ? muzzleWorld(client.player, stack, hand, 0F) : launch.start();
        var blocked = client.level.clip(new ClipContext(client.player.getEyePosition(), start,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
        // If the path from the eye to the muzzle hits a block collider or crosses a fizzler, the
        // shot starts at the launch origin instead, so it cannot appear beyond a wall.
        if (blocked.getType() == HitResult.Type.BLOCK
                || Double.isFinite(FizzlerNetwork.rayDistance(client.level, client.player.getEyePosition(), start))) start = launch.start();
        // Aims at whatever the view ray hits within 128 blocks, or the ray's end point.
        Vec3 target = client.player.pick(128D, 1F, false).getLocation();
        Vec3 velocity = target.subtract(start).normalize().scale(PortalShot.SPEED);
        // Keeps the launch velocity when the aimed velocity's squared length is below 1, as when
        // start and target coincide and the direction normalises to zero.
        if (velocity.lengthSqr() < 1D) velocity = launch.velocity();
        // Without a channel, the player's own UUID is used.
        UUID channel = gun.channel(stack, client.player.getUUID());
        state.visualShot = new PortalShot(client.player.getUUID(),
                channel == null ? client.player.getUUID() : channel, gun.palette(), hand,
                state.orange, start, velocity, client.player.getDirection(), now,
                gun.settings(stack).first(), gun.settings(stack).second(),
                gun.settings(stack).width(), gun.settings(stack).height());
    }

    /** Mechanical shell opening, independent from projectile travel time. */
    public static float shotOpening(double age) {
        // Zero outside ticks 0 to 7; inside, a falling square, e.g. age 3.5 gives t = 0.5 and
        // 0.25.
        if (age < 0 || age >= SHOT_DURATION) return 0F;
        double t = 1D - age / SHOT_DURATION;
        return (float) (t * t);
    }

    /** Muzzle flash strength, fading out over five ticks. */
    public static float flash(double age) {
        // Same shape over 5 ticks, e.g. age 2.5 gives 0.25.
        if (age < 0 || age >= FLASH_DURATION) return 0F;
        double t = 1D - age / FLASH_DURATION;
        // Front-loaded decay: the impact reads immediately, then disappears quickly.
        return (float) (t * t);
    }

    /** Recoil that rises quickly and then decays over ten ticks. */
    public static float recoil(double age) {
        if (age < 0 || age >= 10D) return 0F;
        // Rises linearly to 1 over the first 0.6 ticks.
        if (age < 0.6D) {
            double t = age / 0.6D;
            return (float) t;
        }
        // Then decays over the remaining 9.4 ticks, e.g. age 5.3 gives t = 0.5 and 0.5^2.3, about
        // 0.20.
        double t = 1D - (age - 0.6D) / 9.4D;
        return (float) Math.pow(t, 2.3D);
    }

    public static Frame frame(LivingEntity player, InteractionHand hand, ItemStack stack, float partial) {
        var n = GameVersion.itemData(stack);
        var gun = (PortalGunItem) stack.getItem();
        boolean orange = gun.side(stack, n.getBooleanOr("PortalOrange", false));
        // Without a player there is no state, so the frame is idle: no grab or shot and a resetAge
        // of 100, beyond every curve.
        if (player == null) return new Frame(0F, 0F, 0F, 0F, gun.color(stack), 100D);
        var state = states(player)[hand.ordinal()];
        long fired = n.getBooleanOr("PortalHasFired", false)
                ? n.getLongOr("PortalFiredAt", 0) : Long.MIN_VALUE;
        // A local prediction at or after the server's stored fire tick takes over both the time
        // and the side, so the flash starts at the click, not when the server replies.
        if (state.predictedShot >= fired && state.predictedShot != Long.MIN_VALUE) {
            fired = state.predictedShot;
            orange = state.orange;
        }
        // An age of 100 ticks is past every curve's end, so a gun that never fired shows no shot,
        // flash or recoil.
        double age = fired == Long.MIN_VALUE ? 100D : player.level().getGameTime() - fired + (double) partial;
        double resetAge = state.resetStarted == Long.MIN_VALUE ? 100D
                : player.level().getGameTime() - state.resetStarted + (double) partial;
        // The colour is gun.color(stack) only for a temporal gun with PortalTime set whose server
        // fire tick is later than any prediction; otherwise it is the configured colour for the
        // active side.
        return new Frame(Mth.lerp(partial, state.previousGrab, state.grab),
                shotOpening(age), flash(age), recoil(age),
                gun.temporal() && n.getBooleanOr("PortalTime", false) && state.predictedShot < fired
                ? gun.color(stack) : gun.settings(stack).color(orange), resetAge);
    }

    /**
     * Returns the server list as is when there is no local player; otherwise a copy with the local
     * predictions added.
     */
    public static List<PortalShot> visualShots(List<PortalShot> authoritative, double tick) {
        var client = Minecraft.getInstance();
        if (client.player == null) return authoritative;
        var result = new ArrayList<>(authoritative);
        for (var state : states(client.player)) {
            var predicted = state.visualShot;
            // A prediction is shown only for the 3 ticks after it was made, and never before that
            // tick.
            if (predicted == null || tick - predicted.born() >= 3D || tick < predicted.born()) continue;
            // The server counts as having confirmed a prediction when one of its shots has the
            // same owner, hand and side and was made within 3 ticks of it.
            boolean acknowledged = authoritative.stream().anyMatch(s -> s.owner().equals(predicted.owner())
                    && s.hand() == predicted.hand() && s.orange() == predicted.orange()
                    && Math.abs(s.born() - predicted.born()) <= 3);
            if (!acknowledged) result.add(predicted);
        }
        return result;
    }

    /** Blend from local muzzle to the server trajectory; orientation then remains canonical. */
    public static Vec3 visualPosition(PortalShot shot, double tick) {
        var client = Minecraft.getInstance();
        // Only the local player's own shots are adjusted; all others use their server path.
        if (client.player == null || !shot.owner().equals(client.player.getUUID())) return shot.position(tick);
        var predicted = states(client.player)[shot.hand().ordinal()].visualShot;
        // The shot must match this hand's prediction in side and be within 3 ticks of it,
        // otherwise no blending.
        if (predicted == null || shot.orange() != predicted.orange() || Math.abs(shot.born() - predicted.born()) > 3) {
            return shot.position(tick);
        }
        // Weight falls linearly from 1 at the shot's birth to 0 three ticks later, e.g. 1.5 ticks
        // after birth gives 0.5; earlier ticks clamp to 1.
        double weight = Math.min(1D, Math.max(0D, 1D - (tick - shot.born()) / 3D));
        // Shifts the server position by the gap between the local and server start points, so the
        // shot leaves the drawn muzzle and settles onto the server path.
        return shot.position(tick).add(predicted.start().subtract(shot.start()).scale(weight));
    }

    /** Configured weapon pose in asset space, mirrored for the left arm. */
    private static void weaponPose(AbstractClientPlayer player, InteractionHand hand, float tick,
            float swing, float shot, PoseStack pose) {
        var configured = ClientSettings.get().portalGunPose();
        // Lens scale affects only the x and y axes.
        float lens = (float) configured.lensScale();
        // Applied to the matrix itself, before the laser weapon pose, so the whole chain that
        // follows is scaled.
        pose.last().pose().scale(lens, lens, 1F);
        // Reuses the laser gun's base hand pose with its own extra terms set to zero.
        LaserGunRenderer.weaponPose(player, hand, tick, swing, 0F, 0F, 0F, pose);
        var arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        // Sign mirrors x offset, yaw and roll for a left arm.
        int sign = arm == HumanoidArm.RIGHT ? 1 : -1;
        // The shot weight, which callers pass as recoil, pushes the gun back by up to 0.18 and
        // tips it up by up to 7 degrees below.
        pose.translate(sign * configured.x, configured.y, configured.z + 0.18 * shot);
        pose.mulPose(Axis.YP.rotationDegrees((float) (sign * configured.yaw)));
        pose.mulPose(Axis.XP.rotationDegrees((float) configured.pitch + 7F * shot));
        pose.mulPose(Axis.ZP.rotationDegrees((float) (sign * configured.roll)));
        pose.scale((float) configured.scale, (float) configured.scale, (float) configured.scale);
    }

    /** World-space muzzle position of the first-person weapon pose. */
    public static Vec3 muzzleWorld(AbstractClientPlayer player, ItemStack stack, InteractionHand hand, float tick) {
        // A fresh stack with no camera or bobbing transforms, so the result is in view space
        // relative to the eye.
        var pose = new PoseStack();
        var f = frame(player, hand, stack, tick);
        // Follows the same pose, scale and centering as renderFirstPerson, without swing, so the
        // muzzle matches the drawn model.
        weaponPose(player, hand, tick, 0F, f.recoil, pose);
        pose.scale(0.64F, 0.64F, 0.64F);
        pose.translate(-0.5D, -0.5D, -0.5D);
        var poseData = ResourceItemMeshes.pose(stack, f.grab, f.shot);
        // Uses the mesh's "muzzle" socket when there is one, otherwise a fixed point in front of
        // the model centre.
        var vanilla = poseData == null
                ? new Vec3(0.5D, 0.5D, -0.175D)
                : poseData.socket("muzzle").orElse(new Vec3(0.5D, 0.5D, -0.175D));
        var local = pose.last().pose().transformPosition(new Vector3f(
                (float) vanilla.x, (float) vanilla.y, (float) vanilla.z));
        Vec3 forward = player.getViewVector(tick);
        Vec3 right = PortalLaunch.right(player.getViewYRot(tick));
        Vec3 eye = player.getPosition(tick)
                .add(player.getEyePosition().subtract(player.position()));
        // Maps view space to the world: x along the player's right, y along right crossed with
        // forward, and z negated because view space looks down negative z.
        return eye.add(right.scale(local.x)).add(right.cross(forward).normalize().scale(local.y))
                .add(forward.scale(-local.z));
    }

    public static void withEntity(LivingEntity entity, InteractionHand hand, Runnable work) {
        // Saves and restores both values, so nested renders inside work see their own entity and
        // hand, and the outer values come back even if work throws.
        var previousEntity = renderedEntity; renderedEntity = entity;
        var previousHand = renderedHand; renderedHand = hand;
        try { work.run(); } finally { renderedEntity = previousEntity; renderedHand = previousHand; }
    }

    /** Visible arms around the existing laser weapon pose and portal dynamics. */
    public static void renderFirstPerson(AbstractClientPlayer player, ItemStack stack, InteractionHand hand,
            float tick, float swing, PoseStack pose, ModelDrawSource source, int light) {
        // With a shader pack, the hand is drawn in separate opaque and translucent passes.
        var pass = !IrisCompatibility.isShaderPackInUse() ? ResourceItemMeshes.MaterialPass.ALL
                : IrisCompatibility.renderSolidHand() ? ResourceItemMeshes.MaterialPass.OPAQUE
                : ResourceItemMeshes.MaterialPass.TRANSLUCENT;
        // Only one pass runs per call; each call increments exactly one of the two counters.
        boolean translucentOnly = pass == ResourceItemMeshes.MaterialPass.TRANSLUCENT;
        if (translucentOnly) translucentFrames++; else firstPersonFrames++;
        pose.pushPose();
        try {
            var f = frame(player, hand, stack, tick);
            weaponPose(player, hand, tick, swing, f.recoil, pose);
            HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm()
                    : player.getMainArm().getOpposite();
            int sign = arm == HumanoidArm.RIGHT ? 1 : -1;
            // Arms are drawn only outside the translucent-only pass.
            if (!translucentOnly && !player.isInvisible()) {
                // The gun hand's arm is always drawn; the other arm is added as a support hand
                // only when the other hand is empty.
                LaserGunRenderer.drawArm(player, arm, new Vec3(0.06D * sign, -0.36, 0.74),
                        new Vec3(0, -0.15, 0.17), pose, source, light);
                if (player.getItemInHand(hand == InteractionHand.MAIN_HAND
                        ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND).isEmpty()) {
                    LaserGunRenderer.drawArm(player, arm.getOpposite(),
                            new Vec3(-0.52D * sign, -0.31, 0.31), new Vec3(-0.07D * sign, -0.11, -0.13),
                            pose, source, light);
                }
            }
            // Same scale and centering as muzzleWorld, which keeps the muzzle position in step
            // with this drawing.
            pose.scale(0.64F, 0.64F, 0.64F);
            pose.translate(-0.5D, -0.5D, -0.5D);
            draw(stack, f, player.tickCount + tick, pose, source, light, OverlayTexture.NO_OVERLAY, pass);
        } finally { pose.popPose(); }
    }

    /** Item-model path for third-person hands and other display contexts. */
    public static void renderItem(ItemStack stack, ItemDisplayContext display, PoseStack pose,
            ModelDrawSource source, int light, int overlay) {
        float tick = RenderVersion.tickDelta(Minecraft.getInstance());
        // An entity is used only in the two third-person hand contexts; GUI, ground and other
        // contexts render with no owner.
        var entity = display == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || display == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND ? renderedEntity : null;
        // A captured visual wins; otherwise the frame comes from the entity and hand set by
        // withEntity.
        var f = itemVisual != null ? itemVisual.frame()
                : frame(entity, entity == null ? InteractionHand.MAIN_HAND : renderedHand, stack, tick);
        pose.pushPose();
        try {
            // Recoil shifts and tilts the model around its centre only when it has an owner; an
            // ownerless item stays still.
            if (entity != null || itemVisual != null && itemVisual.held()) {
                pose.translate(0.5, 0.5, 0.5 + 0.16 * f.recoil);
                pose.mulPose(Axis.XP.rotationDegrees(7F * f.recoil));
                pose.translate(-0.5, -0.5, -0.5);
            }
            draw(stack, f, itemVisual != null ? itemVisual.time()
                    : entity == null ? 0F : entity.tickCount + tick, pose, source, light, overlay,
                    ResourceItemMeshes.MaterialPass.ALL);
        } finally { pose.popPose(); }
    }

    private static void draw(ItemStack stack, Frame f, float time, PoseStack pose,
            ModelDrawSource source, int light, int overlay, ResourceItemMeshes.MaterialPass pass) {
        // Emitter effects are skipped in the translucent-only pass.
        pose.translate(0.5, 0.5, 0.75);
        // The reset roll turns the model about the point (0.5, 0.5, 0.75), so the muzzle end spins
        // in place.
        pose.mulPose(Axis.ZP.rotation(PortalGunReset.roll(f.resetAge)));
        pose.translate(-0.5, -0.5, -0.75);
        var mesh = ResourceItemMeshes.resetPose(stack, f.grab, f.shot, f.resetAge);
        ResourceItemMeshes.render(stack, pose, source, light, overlay, mesh, f.color, pass);
        // The translucent-only shader pass draws the mesh and nothing else, so the effects are not
        // drawn twice.
        if (pass == ResourceItemMeshes.MaterialPass.TRANSLUCENT) return;
        if (IrisCompatibility.isShaderPackInUse()) emissionFrames++;
        // Effects need both a mesh and its muzzle socket; without either only the body is drawn.
        if (mesh == null) return;
        var mouth = mesh.socket("muzzle");
        if (mouth.isEmpty()) return;
        if (f.flash > 0.001F) {
            flashFrames++;
            Vec3 center = mouth.get().add(0, 0, -0.035);
            int flashColor = f.color;
            // At full flash the outer beam is 0.38 long and 0.035 thick; both shrink as the flash
            // fades, and a white core runs 80% of that length.
            double length = 0.08D + 0.30D * f.flash;
            tube(pose, source, center, center.add(0, 0, -length), 0.035D * f.flash, flashColor, f.flash);
            tube(pose, source, center, center.add(0, 0, -length * 0.80D), 0.014D * f.flash, 0xF4FCFF, f.flash);
            // The ring grows from a radius of 0.12 at full flash to 0.33 as the flash reaches
            // zero.
            double ringRadius = 0.12D + 0.21D * (1F - f.flash);
            // 18 chords of 20 degrees each (π/9) close a full circle.
            for (int i = 0; i < 18; i++) {
                double first = Math.PI * i / 9.0D;
                double second = Math.PI * (i + 1D) / 9D;
                tube(pose, source, center.add(Math.cos(first) * ringRadius, Math.sin(first) * ringRadius, -0.03),
                        center.add(Math.cos(second) * ringRadius, Math.sin(second) * ringRadius, -0.03),
                        0.016D * f.flash, flashColor, f.flash);
            }
            for (int i = 0; i < 5; i++) {
                // Five arcs 72 degrees apart that rotate 0.25 radians per tick; their far ends
                // move out toward the muzzle as the flash fades.
                double angle = i * Math.PI * 0.4D + time * 0.25;
                Vec3 rim = center.add(Math.cos(angle) * 0.32, Math.sin(angle) * 0.32,
                        -0.30 * (1F - f.flash));
                bolt(pose, source, center, rim, time, i, flashColor, f.flash, 0.009D);
            }
        }
        // Carry lightning needs both a visible grab weight and an active carry.
        if (f.grab > 0.025F && carrying()) {
            lightningFrames++;
            for (int i = 0; i < 3; i++) {
                var a = mesh.socket("claw" + i);
                // Claws link in a cycle 0-1, 1-2, 2-0; a pair is skipped if either socket is
                // missing.
                var b = mesh.socket("claw" + ((i + 1) % 3));
                if (!a.isEmpty() && !b.isEmpty()) {
                    bolt(pose, source, a.get(), b.get(), time, i, LIGHTNING_COLOR,
                            f.grab, 0.007D);
                    // A second arc from each claw to a point 0.28 in front of the muzzle; seed i +
                    // 7 keeps its jitter different from the claw-to-claw arc.
                    bolt(pose, source, a.get(), mouth.get().add(0, 0, -0.28), time, i + 7,
                            LIGHTNING_COLOR, f.grab, 0.005D);
                }
            }
        }
    }
    /**
     * Uses a captured visual first, then the entity set by withEntity, then the local player.
     */
    private static boolean carrying() {
        if (itemVisual != null) return itemVisual.carrying();
        var client = Minecraft.getInstance();
        var player = renderedEntity == null ? client.player : renderedEntity;
        return player != null && PortalNetwork.held(player.level()).containsKey(player.getUUID());
    }

    private static void bolt(PoseStack pose, ModelDrawSource source, Vec3 from, Vec3 to,
            float time, int seed, int color, float alpha, double width) {
        Vec3 axis = to.subtract(from).normalize();
        // The helper axis switches to x when the bolt is nearly vertical, so the cross product
        // does not collapse to zero.
        Vec3 basis = axis.cross(Math.abs(axis.y) > 0.9D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 other = axis.cross(basis);
        Vec3 previous = from;
        for (int i = 1; i <= 9; i++) {
            double ratio = i / 9D;
            // The sine envelope is zero at both ends, so the arc stays fixed to its endpoints and
            // wobbles most in the middle.
            double envelope = Math.sin(ratio * Math.PI) * 0.035D;
            Vec3 point = from.lerp(to, ratio)
                    .add(basis.scale(Math.sin(time * 2.7 + i * 5.3 + seed * 7.1) * envelope))
                    .add(other.scale(Math.sin(time * 3.1 + i * 9.7 + seed * 3.9) * envelope));
            // Thickness scales with alpha, so arcs thin out as they fade.
            tube(pose, source, previous, point, width * alpha, color, alpha);
            previous = point;
        }
    }

    /** Four-sided emissive tube between two points. */
    private static void tube(PoseStack pose, ModelDrawSource source, Vec3 from, Vec3 to,
            double radius, int color, float alpha) {
        // Zero-length segments and radii below 0.00005 are skipped, which also drops effects whose
        // strength has nearly reached zero.
        if (from.distanceToSqr(to) < 1e-10D || radius < 0.00005D) return;
        boolean iris = IrisCompatibility.isShaderPackInUse();
        var buffer = source.getBuffer(iris ? LaserRenderLayers.SHADER_EMISSION : LaserRenderLayers.BEAM_GLOW);
        Vec3 axis = to.subtract(from).normalize();
        Vec3 basis = axis.cross(Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 lift = axis.cross(basis);
        // With a shader pack the alpha is always full; otherwise alpha is scaled to 0 to 255 and
        // clamped.
        int a = iris ? 255 : Math.max(0, Math.min(255, (int) (alpha * 255F)));
        for (int i = 0; i < 4; i++) {
            // Four quarter turns give the four faces of a square cross-section.
            double c = Math.PI * i / 2D, d = Math.PI * (i + 1D) / 2D;
            var p = basis.scale(Math.cos(c) * radius).add(lift.scale(Math.sin(c) * radius));
            var q = basis.scale(Math.cos(d) * radius).add(lift.scale(Math.sin(d) * radius));
            // Each face's normal points through the middle of its edge, away from the axis.
            var normal = p.add(q).normalize();
            for (var corner : new Vec3[] { from.add(p), from.add(q), to.add(q), to.add(p) }) {
                var transformed = pose.last().normal().transform(new Vector3f(
                        (float) normal.x, (float) normal.y, (float) normal.z));
                // The packed light is Minecraft's full-bright value, so world lighting does not
                // dim the tube.
                RenderVersion.entityVertex(buffer, pose.last().pose(),
                        (float) corner.x, (float) corner.y, (float) corner.z, (a << 24) | color,
                        0.5F, 0.5F, OverlayTexture.NO_OVERLAY, 15728880,
                        transformed.x, transformed.y, transformed.z);
            }
        }
    }

    private PortalGunRenderer() {}
}
