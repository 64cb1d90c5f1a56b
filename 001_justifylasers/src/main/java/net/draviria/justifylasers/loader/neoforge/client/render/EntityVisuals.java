/*
 * Keeps captured geometry snapshots for each entity render state in a map with weak keys, so an
 * entry can be dropped once its state object is no longer strongly referenced. character and
 * surfaces fill an entry during extraction, and get reads it back later. Each snapshot comes from
 * ModelDrawSource.capture running another renderer against a fresh PoseStack at the origin.
 * character always refreshes the arm pose and clears body and hands. surfaces clears coating and
 * clipped before deciding whether to recapture them.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.gel.GelMotion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class EntityVisuals {
    /**
     * Snapshot fields stay null when nothing was captured for the state, so readers must check for
     * null.
     */
    public static final class Data {
        public ModelDrawSource.Snapshot body;
        public ModelDrawSource.Snapshot hands;
        public ModelDrawSource.Snapshot clipped;
        public ModelDrawSource.Snapshot coating;
        public WeaponArmPose arms;
    }

    private static final Map<EntityRenderState, Data> STATES = new WeakHashMap<>();

    /**
     * Returns null when neither character nor surfaces has stored an entry for this state.
     */
    public static Data get(EntityRenderState state) {
        return STATES.get(state);
    }

    public static void character(LivingEntity entity, LivingEntityRenderState state, float delta) {
        Data data = STATES.computeIfAbsent(state, key -> new Data());
        // The arm pose is recorded even when the player character renderer is not active.
        data.arms = WeaponArmPose.extract(entity, delta);
        // Cleared before the early return so that snapshots from an earlier extraction of a reused
        // state are not drawn again.
        data.hands = null;
        data.body = null;
        if (!PlayerCharacterRenderer.active(entity)) {
            return;
        }
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
        data.body = ModelDrawSource.capture(out -> PlayerCharacterRenderer.body(
            entity,
            delta,
            new PoseStack(),
            out,
            state.lightCoords,
            overlay
        ));
        data.hands = ModelDrawSource.capture(out -> {
            PlayerCharacterRenderer.hands(entity, delta, new PoseStack(), out, state.lightCoords);
        });
    }

    public static void surfaces(Entity entity, EntityRenderState state, float delta) {
        // Existing fields are cleared without creating an entry, so states that need no captures
        // get no map entry.
        Data previous = STATES.get(state);
        if (previous != null) {
            previous.coating = null;
            previous.clipped = null;
        }
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Captured only when the entity is crossing a portal and PortalEntityRenderer is not
        // already rendering a half.
        if (PortalEntityRenderer.crossing(entity) != null && !PortalEntityRenderer.renderingHalf()) {
            Data data = STATES.computeIfAbsent(state, key -> new Data());
            data.clipped = ModelDrawSource.capture(out -> PortalEntityRenderer.renderOriginal(
                entity,
                0.0,
                0.0,
                0.0,
                entity.getYRot(delta),
                delta,
                new PoseStack(),
                out,
                state.lightCoords
            ));
        }
        // The distance check compares squares to avoid a square root: the limit is 9216, so an
        // entity 100 blocks away (10000) gets no coating. Capture is also skipped while
        // GelCoatingRenderer reports it is drawing.
        if (GelMotion.coating(entity) != 0
            && entity.position().distanceToSqr(camera) < 96.0 * 96.0
            && !GelCoatingRenderer.drawing()) {
            Data data = STATES.computeIfAbsent(state, key -> new Data());
            data.coating = ModelDrawSource.capture(out -> GelCoatingRenderer.render(
                entity,
                0.0,
                0.0,
                0.0,
                entity.getYRot(delta),
                delta,
                new PoseStack(),
                out,
                state.lightCoords
            ));
        }
    }

    private EntityVisuals() {}
}
