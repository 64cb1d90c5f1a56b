/*
 * Draws turret laser beams each frame. For each enabled turret it reuses or retraces a cached path
 * of beam legs, draws every visible leg as a thin camera-facing ribbon, and adds wider ribbons and
 * two short side flashes while the turret is flashing. Paths are cached per turret with weak keys,
 * so entries are dropped once a turret is no longer referenced.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.entity.TurretEntity;
import net.draviria.justifylasers.loader.neoforge.laser.CubeOptics;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.draviria.justifylasers.loader.neoforge.turret.TurretRay;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TurretEffects {

    /**
     * The tick and partial tick at which legs was traced.
     */
    private record Path(int tick,float delta,List<TurretRay.Leg>legs){}

    private static final Map<TurretEntity,Path>paths=new WeakHashMap<>();

    public static void render(LaserRenderFrame context){
        // Nothing is drawn without consumers or during a shadow pass.
        if(context.consumers()==null||IrisCompatibility.isRenderingShadowPass())return;
        int count=0;
        for(Entity entity:context.world().entitiesForRendering()){
            if(!(entity instanceof TurretEntity turret)||turret.disabled())continue;
            // At most 128 enabled turrets are drawn per frame; the rest are skipped.
            if(++count>128)break;
            Path path=paths.get(turret);
            boolean animated=turret.different()||ClientSettings.get().turretModel==ClientSettings.PortalGunModel.REALISTIC;
            // Retrace the beam once per tick, or every frame when the model is animated.
            if(path==null||path.tick!=turret.tickCount||animated&&path.delta!=context.tickDelta()){
                Vec3 eye=turret.eye();
                Vec3 direction=turret.direction(1);
                if(animated){
                    // If a pose exists, the eye moves to the model's eye socket, and only
                    // "different" turrets also aim from the look socket; without a pose the
                    // entity's own eye and direction are kept.
                    ItemMeshRig.Pose pose=TurretPose.sample(turret,context.tickDelta());
                    if(pose!=null){
                        eye=TurretPose.socket(turret,pose,"eye",context.tickDelta());
                        if(turret.different())direction=TurretPose.socket(turret,pose,"look",context.tickDelta()).subtract(eye).normalize();
                    }
                }
                // The trace reaches 32 blocks from the eye.
                path=new Path(turret.tickCount,context.tickDelta(),TurretRay.trace(turret,eye,direction,32).legs());
                paths.put(turret,path);
            }
            for(TurretRay.Leg leg:path.legs){
                // Each leg is culled against the frustum with a 0.12 margin; a null frustum draws
                // every leg.
                AABB box=new AABB(leg.from(),leg.to()).inflate(0.12);
                if(context.frustum()!=null&&!context.frustum().isVisible(box))continue;
                ribbon(context,leg.from(),leg.to(),0.004,0xFF3028,180);
                if(turret.flashing())ribbon(context,leg.from(),leg.to(),0.014,0xFFF3B0,205);
            }
            if(turret.flashing()){
                CubeOptics.Frame frame=turret.physicalFrame(context.tickDelta());
                Vec3 axis=turret.direction(context.tickDelta());
                // One flash ribbon on each side of the eye, 0.24 along the frame's right axis and
                // 0.28 long in the current aim.
                for(int sign:new int[]{-1,1}){
                    Vec3 start=turret.eye().add(frame.right().scale(sign*0.24));
                    ribbon(context,start,start.add(axis.scale(0.28)),0.055,0xFFE3A0,230);
                }
            }
        }
    }

    // Draws a camera-facing quad between two points.
    private static void ribbon(LaserRenderFrame context,Vec3 from,Vec3 to,double width,int color,int alpha){
        Vec3 camera=context.camera().position();
        Vec3 axis=to.subtract(from).normalize();
        // right is perpendicular to both the beam and the view line, so the quad faces the camera;
        // width is a half-width.
        Vec3 right=axis.cross(camera.subtract(from)).normalize().scale(width);
        // Fallback for when the camera sits on the beam's line and the cross product vanishes.
        if(right.lengthSqr()<1.0E-12)right=axis.cross(new Vec3(0,1,0)).normalize().scale(width);
        VertexConsumer buffer=context.consumers().getBuffer(LaserRenderLayers.SHADER_BEAM_HALO);
        Matrix4f matrix=context.matrixStack().last().pose();
        for(Vec3 p:new Vec3[]{from.subtract(right),from.add(right),to.add(right),to.subtract(right)}){
            // Vertices are given relative to the camera position.
            Vec3 v=p.subtract(camera);
            buffer.addVertex(matrix,(float)v.x,(float)v.y,(float)v.z).setColor(color>>16&255,color>>8&255,color&255,alpha);
            RenderVersion.endVertex(buffer);
        }
    }

    private TurretEffects(){}
}
