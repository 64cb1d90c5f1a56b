/*
 * Draws Antline strips as flat textured quads on block faces, both for placed Antline block
 * entities and for the client preview route. renderGeometry picks which stored routes this block
 * draws, draw walks a route's faces and emits straight, arm, corner and stub pieces through quad,
 * and layer picks the render type.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.draviria.justifylasers.loader.neoforge.antline.AntlineRoute;
import net.draviria.justifylasers.loader.neoforge.block.AntlineBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AntlineRenderer extends ExtractedBlockRenderer<AntlineBlockEntity> {
    /**
     * Indexed [on][wall][corner].
     */
    private static final Identifier[][][] TEXTURES=new Identifier[2][2][2];
    static{for(int on=0;on<2;on++)for(int wall=0;wall<2;wall++)for(int c=0;c<2;c++)TEXTURES[on][wall][c]=GameVersion.id("justify_portal_gun","textures/block/antline/"+(c==1?"corner_":"")+(wall==1?"wall":"floor")+(on==1?"_on":"_off")+".png");}
    public AntlineRenderer(BlockEntityRendererProvider.Context context) {}
    @Override public void renderGeometry(AntlineBlockEntity be, float delta, PoseStack m, ModelDrawSource consumers, int light, int overlay) {
        Level w=be.getLevel(); if(w==null)return;
        if(be.connections().isEmpty()){draw(w,List.of(be.face()),Vec3.atLowerCornerOf(be.getBlockPos()),m,consumers,false,0xFFFFFFFF,false);return;}
        // A shared route is drawn only by its source end, unless the partner is unloaded, gone or
        // lacks the connection, so the line is neither doubled nor lost.
        for(AntlineBlockEntity.Connection e:be.connections())if(e.source()||!w.hasChunkAt(e.partner())||!(w.getBlockEntity(e.partner()) instanceof AntlineBlockEntity other)||other.connection(e.id())==null)
            draw(w,e.route().isEmpty()?List.of(be.face()):e.route(),Vec3.atLowerCornerOf(be.getBlockPos()),m,consumers,be.active()&&be.loaded(e),0xFFFFFFFF,false);
    }
    static void draw(Level w,List<AntlineRoute.Face> route,Vec3 origin,PoseStack m,ModelDrawSource consumers,boolean active,int tint,boolean preview){
        int overlay=OverlayTexture.NO_OVERLAY;
        // Coordinates are relative to origin, which is the block position here and the camera for
        // the preview.
        for(int i=0;i<route.size();i++){AntlineRoute.Face face=route.get(i); if(!w.hasChunkAt(face.support()))continue; Vec3 n=Vec3.atLowerCornerOf(face.side().getUnitVec3i()), center=face.center();
            // a and b point toward the previous and next faces within this face's plane, and are
            // null at the route ends.
            Vec3 a=i>0?tangent(route.get(i-1).center().subtract(center),n):null,b=i+1<route.size()?tangent(route.get(i+1).center().subtract(center),n):null;
            int wall=face.side().getAxis()==Direction.Axis.Y?0:1, on=active&&!preview?1:0;
            VertexConsumer out=consumers.getBuffer(layer(TEXTURES[on][wall][0],active));
            int glow=active?0xF000F0:LightCoordsUtil.getLightCoords(w,face.cell());
            // Route ends get half-length stubs toward adjacent components, in in-plane directions
            // the route does not already use.
            if(i==0||i==route.size()-1)for(Direction d:Direction.values())if(d.getAxis()!=face.side().getAxis()){Vec3 axis=Vec3.atLowerCornerOf(d.getUnitVec3i());if((a==null||!(a.dot(axis)>.99))&&(b==null||!(b.dot(axis)>.99))&&(connects(w,face.cell().relative(d))||connects(w,face.support().relative(d))))quad(out,m,center.subtract(origin).add(axis.scale(.25)),axis,n,.5,.25,0,.5f,glow,overlay,tint);}
            // A lone face has no direction, so a full piece runs along Z on X-facing faces and
            // along X otherwise.
            if(a==null&&b==null){b=face.side().getAxis()==Direction.Axis.X?new Vec3(0,0,1):new Vec3(1,0,0);quad(out,m,center.subtract(origin),b,n,1,.25,0,1,glow,overlay,tint);}
            else if(a!=null&&b!=null&&a.dot(b)<-.99)quad(out,m,center.subtract(origin),b,n,1,.25,0,1,glow,overlay,tint);
            else{if(a!=null)quad(out,m,center.subtract(origin).add(a.scale(.25)),a,n,.5,.25,0,.5f,glow,overlay,tint);
                if(b!=null)quad(out,m,center.subtract(origin).add(b.scale(.25)),b,n,.5,.25,0,.5f,glow,overlay,tint);
                quad(consumers.getBuffer(layer(TEXTURES[on][wall][1],active)),m,center.subtract(origin).add(n.scale(.0005)),b!=null?b:a,n,.25,.25,0,1,glow,overlay,tint); }}
    }
    /**
     * Shader packs get a cutout type; otherwise powered lines use the decal line layer and
     * unpowered ones are translucent.
     */
    private static RenderType layer(Identifier texture,boolean active){if(IrisCompatibility.isShaderPackInUse())return RenderTypes.entityCutout(texture);return active?SurfaceDecalLayers.line(texture):RenderTypes.entityTranslucent(texture);}
    /**
     * Unloaded positions never connect, and other Antlines are excluded, so stubs reach only
     * toward devices.
     */
    private static boolean connects(Level w,BlockPos p){if(!w.hasChunkAt(p))return false;BlockState s=w.getBlockState(p);Block b=s.getBlock();return!(b instanceof AntlineBlock)&&(s.isSignalSource()||s.hasProperty(BlockStateProperties.POWERED)||s.hasProperty(BlockStateProperties.TRIGGERED)||b instanceof RedstoneLampBlock||b instanceof PistonBaseBlock||b instanceof TntBlock||b instanceof LaserBlock);}
    /**
     * Dropping the normal component keeps directions that cross a bent route's edge inside this
     * face's plane.
     */
    private static Vec3 tangent(Vec3 d,Vec3 n){return d.subtract(n.scale(d.dot(n))).normalize();}
    private static void quad(VertexConsumer out,PoseStack m,Vec3 c,Vec3 u,Vec3 n,double length,double width,float minU,float maxU,int light,int overlay,int tint){
        // v is the width axis; corners run (0,0),(1,0),(1,1),(0,1) and are lifted .008 off the
        // face, with U taken from minU or maxU, so half-length pieces sample half the texture.
        Vec3 v=n.cross(u);for(int k=0;k<4;k++){int x=k==1||k==2?1:0,y=k>=2?1:0;Vec3 p=c.add(u.scale((x-.5)*length)).add(v.scale((y-.5)*width)).add(n.scale(.008));RenderVersion.entityVertex(out,m.last().pose(),(float)p.x,(float)p.y,(float)p.z,tint,x==0?minU:maxU,y,overlay,light,(float)n.x,(float)n.y,(float)n.z);}}
    /**
     * Routes extend beyond this block, so it renders off screen up to 512 blocks away.
     */
    public boolean shouldRenderOffScreen(){return true;}
    public int getViewDistance(){return 512;}
    @Override public AABB getRenderBoundingBox(AntlineBlockEntity be){return be.getRenderBoundingBox();}
}
