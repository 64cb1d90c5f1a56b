/*
 * Keeps extra per-entity geometry that is recorded before drawing, keyed by the entity's render
 * state. character stores the weapon arm pose and, for entities that PlayerCharacterRenderer takes
 * over, recorded body and hand draws. surfaces records the portal-clipped and gel-coated passes.
 * get lets drawing code look up whatever was stored. All three share one weak map, so an entry
 * lives only as long as its render state object is still referenced.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.gel.GelMotion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class EntityVisuals {

    /** Optional pieces for one entity state. */
    public static final class Data {
        public ModelDrawSource.Snapshot body;
        public ModelDrawSource.Snapshot hands;
        public ModelDrawSource.Snapshot clipped;
        public ModelDrawSource.Snapshot coating;
        public WeaponArmPose arms;
    }

    /**
     * Keys are held weakly, so no explicit cleanup is needed once the game drops a render state.
     */
    private static final Map<EntityRenderState, Data> STATES = new WeakHashMap<>();

    /**
     * Returns null for a state that neither character nor surfaces has created an entry for; any
     * snapshot field inside may also be null.
     */
    public static Data get(EntityRenderState state) {
        return STATES.get(state);
    }

    public static void character(LivingEntity entity, LivingEntityRenderState state, float partialTick) {
        // Creates the entry on first use; later frames reuse and overwrite the same Data object.
        Data data = STATES.computeIfAbsent(state, ignored -> new Data());
        data.arms = WeaponArmPose.extract(entity, partialTick);
        // Cleared before the check below so a reused state never keeps hands recorded in an
        // earlier frame, after the renderer has stopped being active.
        data.hands = null;

        // Cleared for the same reason as hands; arms is reassigned every call and needs no reset.
        data.body = null;
        if (PlayerCharacterRenderer.active(entity)) {
            int overlay = LivingEntityRenderer.getOverlayCoords(state, 0F);
            // Each capture starts from a fresh PoseStack, so the recorded body is in the entity's
            // own space rather than the world pose.
            data.body = ModelDrawSource.capture(target -> PlayerCharacterRenderer.body(
                    entity, partialTick, new PoseStack(), target, state.lightCoords, overlay));
            data.hands = ModelDrawSource.capture(target -> PlayerCharacterRenderer.hands(
                    entity, partialTick, new PoseStack(), target, state.lightCoords));
        }
    }

    /**
     * Pre-records the portal-clipped and gel-coated passes for this state.
     */
    public static void surfaces(Entity entity, EntityRenderState state, float partialTick) {
        // Only the two surface passes are reset; body, hands and arms belong to character. No
        // entry is created here unless a pass below records something.
        Data previous = STATES.get(state);
        if (previous != null) {
            previous.coating = null;
            previous.clipped = null;
        }
        // Used only for the coating distance test.
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();

        // Skips recording while a portal half is already being rendered, so the capture is not
        // started from inside that pass.
        if (PortalEntityRenderer.crossing(entity) != null
                && !PortalEntityRenderer.renderingHalf()) {
            Data data = STATES.computeIfAbsent(state, ignored -> new Data());
            // Drawn at offset 0,0,0, so the clipped pass is recorded relative to the entity
            // origin.
            data.clipped = ModelDrawSource.capture(target -> PortalEntityRenderer.renderOriginal(
                    entity, 0.0, 0.0, 0.0, entity.getYRot(partialTick), partialTick,
                    new PoseStack(), target, state.lightCoords));
        }

        // Compares squared distance against 96 squared (9216), so the coating is recorded only
        // within 96 blocks, without a square root; the drawing() guard keeps it from nesting in an
        // active coating draw.
        if (GelMotion.coating(entity) != 0
                && entity.position().distanceToSqr(cam) < 96.0 * 96.0
                && !GelCoatingRenderer.drawing()) {
            Data data = STATES.computeIfAbsent(state, ignored -> new Data());
            data.coating = ModelDrawSource.capture(target -> GelCoatingRenderer.render(
                    entity, 0.0, 0.0, 0.0, entity.getYRot(partialTick), partialTick,
                    new PoseStack(), target, state.lightCoords));
        }
    }

    private EntityVisuals() {}
}
