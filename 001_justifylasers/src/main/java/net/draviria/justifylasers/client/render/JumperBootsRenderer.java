/*
 * Draws jumper boots as four material layers, white, dark, metal and cyan, each a baked pair of
 * left and right cube parts with its own texture. Each frame, render copies the wearer's leg poses
 * and scales onto every layer, draws it through an armor cutout buffer, and with glint draws the
 * same geometry again through the glint buffer.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Renders the jumper boots as cube parts per material that follow the wearer's leg poses. */
public final class JumperBootsRenderer {
    private record Parts(ModelPart left,ModelPart right,Identifier texture){}
    /**
     * Baked once when the class loads; list order is also draw order.
     */
    private static final List<Parts>PARTS=List.of(parts("white"),parts("dark"),parts("metal"),parts("cyan"));

    private static Parts parts(String variant){
        var definition=new MeshDefinition();
        // Both sides get identical boxes; they differ only through the leg pose loaded at render
        // time.
        for(var side:new String[]{"left","right"}){
            // Every box maps from texture origin 0,0, on the 16 by 16 texture size set when
            // baking.
            var children=CubeListBuilder.create().texOffs(0,0);
            switch(variant){
                case "white" -> children.addBox(-2.25f,6.0f,-2.3f,4.5f,4.8f,1.1f)
                    .addBox(-2.25f,8.7f,-4.0f,4.5f,2.3f,5.4f).addBox(-2.3f,6.0f,1.5f,4.6f,4.8f,1.1f);
                case "dark" -> children.addBox(-2.5f,10.8f,-4.4f,5.0f,1.25f,7.4f)
                    .addBox(-2.35f,5.7f,-2.35f,4.7f,0.9f,4.7f);
                case "metal" -> children.addBox(-0.65f,2.5f,3.2f,1.3f,2.4f,0.8f)
                    .addBox(-0.65f,4.5f,4.0f,1.3f,4.8f,0.8f).addBox(-0.65f,9.0f,3.0f,1.3f,2.7f,1.8f);
                case "cyan" -> children.addBox(-1.25f,7.0f,-2.35f,2.5f,0.6f,0.12f);
                // An unmatched variant yields left and right parts with no boxes.
                default -> {}
            }
            definition.getRoot().addOrReplaceChild(side,children,PartPose.ZERO);
        }
        var root=LayerDefinition.create(definition,16,16).bakeRoot();
        return new Parts(root.getChild("left"),root.getChild("right"),
            GameVersion.id("justify_portal_gun","textures/item/jumper_boots_"+variant+".png"));
    }

    public static void render(PoseStack poseStack,ModelDrawSource buffers,int light,HumanoidModel<?>player,boolean glint){
        // Pushing here and popping in finally keeps the stack balanced even if a draw throws.
        poseStack.pushPose();
        try{
            for(var parts:PARTS){
                // Leg poses change every frame, so they are copied onto each layer on every call;
                // scale fields are copied separately below.
                parts.left.loadPose(player.leftLeg.storePose());
                parts.right.loadPose(player.rightLeg.storePose());
                parts.left.xScale=player.leftLeg.xScale;parts.left.yScale=player.leftLeg.yScale;parts.left.zScale=player.leftLeg.zScale;
                parts.right.xScale=player.rightLeg.xScale;parts.right.yScale=player.rightLeg.yScale;parts.right.zScale=player.rightLeg.zScale;
                VertexConsumer consumer=buffers.getBuffer(RenderTypes.armorCutoutNoCull(parts.texture));
                parts.left.render(poseStack,consumer,light,OverlayTexture.NO_OVERLAY);
                parts.right.render(poseStack,consumer,light,OverlayTexture.NO_OVERLAY);
                // The glint pass reuses the same parts and pose, so the glint covers exactly the
                // boot geometry.
                if(glint){
                    VertexConsumer foil=buffers.getBuffer(RenderTypes.armorEntityGlint());
                    parts.left.render(poseStack,foil,light,OverlayTexture.NO_OVERLAY);
                    parts.right.render(poseStack,foil,light,OverlayTexture.NO_OVERLAY);
                }
            }
        }finally{poseStack.popPose();}
    }

    private JumperBootsRenderer(){}
}
