// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.AvatarRenderer: only the members the stand-in's client calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * A player: the humanoid body with the default skin (the stand-in has no skins), its armour over it and the items in
 * its hands.
 */
public class AvatarRenderer extends LivingEntityRenderer<Player, HumanoidRenderState, HumanoidModel<HumanoidRenderState>> {
    private static final Identifier SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public AvatarRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(), 64, 64).bakeRoot()), 0.5F);
        // Only armor and held items are added, where Minecraft's player renderer also adds cape,
        // elytra, head and stuck-arrow layers.
        layers.add(new HumanoidArmorLayer<>(this));
        layers.add(new ItemInHandLayer<>(this));
    }

    @Override
    public HumanoidRenderState createRenderState() {
        return new HumanoidRenderState();
    }

    @Override
    public void extractRenderState(Player player, HumanoidRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        HumanoidMobRenderer.extractHumanoidRenderState(player, state, partialTick);
    }

    @Override
    protected RenderType renderType(HumanoidRenderState state) {
        // This uses entityCutout, which culls back faces, where Minecraft's HumanoidModel defaults
        // to entityCutoutNoCull.
        return RenderTypes.entityCutout(SKIN);
    }
}
