// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ZombieRenderer: only the members the stand-in's client calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.zombie.Zombie;

/** A zombie: the humanoid body with its skin, and its armour over it. */
public class ZombieRenderer extends HumanoidMobRenderer<Zombie, HumanoidRenderState, HumanoidModel<HumanoidRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/zombie/zombie.png");

    public ZombieRenderer(EntityRendererProvider.Context context) {
        // Builds one adult humanoid model, where Minecraft's zombie renderer uses its own zombie
        // model and a separate baby model.
        super(context, new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(), 64, 64).bakeRoot()), 0.5F);
        layers.add(new HumanoidArmorLayer<>(this));
    }

    @Override
    public HumanoidRenderState createRenderState() {
        return new HumanoidRenderState();
    }

    @Override
    protected RenderType renderType(HumanoidRenderState state) {
        return RenderTypes.entityCutout(TEXTURE);
    }
}
