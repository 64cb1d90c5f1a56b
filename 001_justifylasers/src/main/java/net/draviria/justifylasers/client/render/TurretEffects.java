/*
 * Draws each enabled turret's laser as camera-facing quads every frame. Each beam's path is kept
 * in a weak map keyed by the entity, so entries go away with their turrets. A path is retraced
 * only when the turret's tick count changes. When the eye moves with an animated pose, a change in
 * partial tick also triggers a retrace. Flashing turrets get a wider overlay on every leg and two
 * short side ribbons.
 */
package net.draviria.justifylasers.client.render;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.platform.RenderVersion;
import net.draviria.justifylasers.turret.TurretRay;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Rendering stops after the 128th turret, so no more than 128 are drawn per frame. If
 * TurretPose.sample returns null, the plain eye and direction(1) are kept. Each leg's box is
 * padded by 0.12 before the frustum test. In ribbon, the side vector is perpendicular to both the
 * beam and the line to the camera. When the camera lies on the beam's line, that cross product
 * collapses, so world up is used instead. Vertices are written relative to the camera position.
 */
public final class TurretEffects{private record Path(int tick,float delta,List<TurretRay.Leg>legs){}private static final Map<TurretEntity,Path>paths=new WeakHashMap<>();public static void render(LaserRenderFrame context){if(context.consumers()==null||IrisCompatibility.isRenderingShadowPass())return;int count=0;for(var raw:context.world().entitiesForRendering()){if(!(raw instanceof TurretEntity turret)||turret.disabled())continue;if(++count>128)break;var path=paths.get(turret);var animated=turret.different()||ClientSettings.get().turretModel==ClientSettings.PortalGunModel.REALISTIC;/* retrace once per tick, or per frame when the eye is animated */if(path==null||path.tick!=turret.tickCount||animated&&path.delta!=context.tickDelta()){Vec3 eye=turret.eye(),direction=turret.direction(1);if(animated){var pose=TurretPose.sample(turret,context.tickDelta());if(pose!=null){eye=TurretPose.socket(turret,pose,"eye",context.tickDelta());if(turret.different())direction=TurretPose.socket(turret,pose,"look",context.tickDelta()).subtract(eye).normalize();}}path=new Path(turret.tickCount,context.tickDelta(),TurretRay.trace(turret,eye,direction,32).legs());paths.put(turret,path);}for(var leg:path.legs){if(context.frustum()!=null&&!context.frustum().isVisible(new AABB(leg.from(),leg.to()).inflate(0.12)))continue;ribbon(context,leg.from(),leg.to(),0.004,0xFF3028,180);if(turret.flashing())ribbon(context,leg.from(),leg.to(),0.014,0xFFF3B0,205);}if(turret.flashing()){var frame=turret.physicalFrame(context.tickDelta());var axis=turret.direction(context.tickDelta());for(int sign:new int[]{-1,1}){var start=turret.eye().add(frame.right().scale(sign*0.24));ribbon(context,start,start.add(axis.scale(0.28)),0.055,0xFFE3A0,230);}}}}/* camera-facing quad between two world points */private static void ribbon(LaserRenderFrame context,Vec3 from,Vec3 to,double width,int color,int alpha){var camera=context.camera().position();var axis=to.subtract(from).normalize();var right=axis.cross(camera.subtract(from)).normalize().scale(width);if(right.lengthSqr()<1e-12)right=axis.cross(new Vec3(0,1,0)).normalize().scale(width);var buffer=context.consumers().getBuffer(LaserRenderLayers.SHADER_BEAM_HALO);var matrix=context.matrixStack().last().pose();for(var p:new Vec3[]{from.subtract(right),from.add(right),to.add(right),to.subtract(right)}){var v=p.subtract(camera);buffer.addVertex(matrix,(float)v.x,(float)v.y,(float)v.z).setColor(color>>16&255,color>>8&255,color&255,alpha);RenderVersion.endVertex(buffer);}}private TurretEffects(){}}
