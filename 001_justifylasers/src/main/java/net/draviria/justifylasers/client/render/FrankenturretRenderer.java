/*
 * Draws the Frankenturret entity as a rigged item mesh whose animation clip is chosen from its
 * current motion and timed from the tick that motion began. register installs the model path.
 * renderGeometry picks the clip, turns elapsed ticks into a clip time, and places the mesh at the
 * entity's physical centre with its orientation. Withdraw and emerge are clamped to their end, and
 * every other clip wraps around.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.entity.FrankenturretEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class FrankenturretRenderer extends ExtractedEntityRenderer<FrankenturretEntity> {
    public FrankenturretRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // This sets the shadow radius cast under the entity.
        this.shadowRadius = 0.5f;
    }

    public static void register() {
        // Every stack of the item uses the same model file, with "_realistic" added when that
        // setting is chosen, and a white tint.
        ResourceItemMeshes.register(
                ModPortals.FRANKENTURRET_ITEM,
                (Function<ItemStack, Identifier>) s -> GameVersion.id(
                        "justify_portal_gun",
                        "models/item/frankenturret" + (ClientSettings.get().frankenturretModel == ClientSettings.PortalGunModel.REALISTIC ? "_realistic" : "") + ".json"
                ),
                s -> 0xFFFFFF
        );
    }

    /**
     * Motions without a case fall back to a walking clip numbered from gait plus one, so gait 0
     * gives "straight01" and gait 2 gives "straight03".
     */
    public static String clip(final FrankenturretEntity turret) {
        return switch (turret.motion()) {
            case WITHDRAW -> "hermit_in";
            case HIDDEN -> "hermit_idle";
            case EMERGE -> "hermit_out";
            case AIR -> "intheair";
            case TIPPED -> "fallover_idle";
            case TRAPPED -> "trapped";
            case CIRCLE -> "circle01";
            default -> "straight0" + (turret.gait() + 1);
        };
    }

    @Override
    public void renderGeometry(final FrankenturretEntity turret, final float y, final float delta, final PoseStack matrices,
                               final ModelDrawSource consumers, final int light) {
        final ItemStack stack = turret.asItemStack();

        final String clip = clip(turret);
        // Game ticks since the motion started, plus the partial tick, are divided by 20 ticks per
        // second; for example, 30 ticks plus 0.5 gives 1.525 s.
        final double seconds = ((double) (turret.level().getGameTime() - turret.motionStarted()) + delta) / 20.0;
        final double duration = ResourceItemMeshes.clipDuration(stack, clip);

        // Withdraw and emerge play once and hold their last frame; other clips loop
        final boolean once = turret.motion() == FrankenturretEntity.Motion.WITHDRAW
                || turret.motion() == FrankenturretEntity.Motion.EMERGE;

        // With a 2.0 s clip and 5.3 s elapsed, a looping clip seeks to 1.3 s and a one-shot clip
        // holds 2.0 s. A zero duration seeks to 0 rather than taking a remainder by zero.
        final ItemMeshRig.Pose pose = ResourceItemMeshes.clipPose(stack, clip,
                once ? Math.min(duration, seconds) : duration > 0.0 ? seconds % duration : 0.0);

        // This offset runs from the interpolated entity position to the centre of its physical
        // frame, both at this partial tick.
        final Vec3 c = turret.physicalFrame(delta).center().subtract(turret.getPosition(delta));

        matrices.pushPose();

        try {
            matrices.translate(c.x, c.y, c.z);
            matrices.mulPose(turret.orientation(delta));
            // This shift is applied after the rotation, so the turret turns about model point
            // (0.5, 0.5, 0.5).
            matrices.translate(-0.5, -0.5, -0.5);
            ResourceItemMeshes.render(stack, matrices, consumers, light, OverlayTexture.NO_OVERLAY, pose, -1);
        } finally {
            matrices.popPose();
        }
    }

    @Override
    public Identifier getTexture(FrankenturretEntity entity) {
        // The same texture is returned for every turret.
        return GameVersion.id("justify_portal_gun", "textures/entity/chamber/turret_box.png");
    }
}
